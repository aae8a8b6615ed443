package net.minecraft;

/** Stand-in for Minecraft's server world (class_3218); the stand-in server has one. */
public class class_3218 {
}
