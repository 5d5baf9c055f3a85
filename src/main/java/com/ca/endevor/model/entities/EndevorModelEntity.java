package com.ca.endevor.model.entities;

/** Anything of the repository that element actions take: elements and their levels */
public interface EndevorModelEntity {
}
