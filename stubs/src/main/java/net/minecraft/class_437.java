// Stand-in for Minecraft's Screen; no member of it is called here.
package net.minecraft;

public class class_437 {
}
