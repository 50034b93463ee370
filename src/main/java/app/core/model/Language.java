/*
 * The rule sets a game can have; UNKNOWN is the default before a game sets one.
 */
package app.core.model;

/** The rule set of a game. */
public enum Language
{
  UNKNOWN, CHINESE
}
