/*
 * Empty abstract base type that declares no members and has no behavior.
 */
package cn.altafen.youra;

public abstract class PlaceholderBase {}
