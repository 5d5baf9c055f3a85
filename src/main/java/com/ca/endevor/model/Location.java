package com.ca.endevor.model;

import java.util.Objects;

/** A map location; any part may be null (the stage name of a project's entry location, the type) */
public record Location(String env, String stageNumber, String stageName, String sys, String sub, String type) {

    public String getEnvironment() { return env; }
    public String getStageNumber() { return stageNumber; }
    public String getSystem() { return sys; }
    public String getSubsystem() { return sub; }

    /** Compares the parts whose flag is set */
    public boolean isSameLocation(Location o, boolean cmpEnv, boolean cmpStage, boolean cmpSys, boolean cmpSub) {
        return o != null && (!cmpEnv || Objects.equals(env, o.env))
                && (!cmpStage || Objects.equals(stageNumber, o.stageNumber)) && (!cmpSys || Objects.equals(sys, o.sys)) && (!cmpSub || Objects.equals(sub, o.sub));
    }

    /** ENV/STAGENUM/SYS/SUB */
    @Override
    public String toString() {
        return env + "/" + stageNumber + "/" + sys + "/" + sub;
    }
}
