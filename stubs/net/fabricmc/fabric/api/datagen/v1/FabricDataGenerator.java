package net.fabricmc.fabric.api.datagen.v1;

/** Stand-in for Fabric API's data generator; it holds no providers. */
public class FabricDataGenerator {
}
