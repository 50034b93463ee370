/*
 * A plain serializable record kept in the settings' engine list. The settings dialog edits its
 * fields in place, as the engine test's level cases show.
 */
package app.core.model;

import java.io.Serializable;

/** An installed engine and how to start it. */
public class StoredEngine implements Serializable
{
  public String name;
  public String version;
  public String pathToName;
  public String pathToDir;
  public String arguments;
  public String gtpInitString;
  public int minLevel;
  public int maxLevel;
  public int level;
  public int maxRecursion;

  /**
   * The arguments are positional. The installer passes "unknown" as the version, empty arguments
   * and start text, and zeros for the four numbers.
   */
  public StoredEngine( String name, String version, String pathToName, String pathToDir, String arguments,
                       String gtpInitString, int minLevel, int maxLevel, int level, int maxRecursion )
  {
    this.name = name;
    this.version = version;
    this.pathToName = pathToName;
    this.pathToDir = pathToDir;
    this.arguments = arguments;
    this.gtpInitString = gtpInitString;
    this.minLevel = minLevel;
    this.maxLevel = maxLevel;
    this.level = level;
    this.maxRecursion = maxRecursion;
  }
}
