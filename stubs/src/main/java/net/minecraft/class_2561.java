// Stand-in for Minecraft's Text; no member of it is called here.
package net.minecraft;

public interface class_2561 {
}
