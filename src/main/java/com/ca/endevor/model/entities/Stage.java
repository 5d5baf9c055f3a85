package com.ca.endevor.model.entities;

/** A stage of the map: its number within the environment and its name */
public record Stage(String number, String name) {
    public String getNumber() { return number; }
    public String getName() { return name; }
}
