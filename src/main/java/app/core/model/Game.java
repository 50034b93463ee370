/*
 * Holds the current game's colour scheme and rule set, both starting as the UNKNOWN values.
 */
package app.core.model;

/** The game on the board; its colour scheme and rules are unknown until a game sets them. */
public class Game
{
  public ColorScheme colorScheme = ColorScheme.UNKNOWN;
  public Language ruleSet = Language.UNKNOWN;
}
