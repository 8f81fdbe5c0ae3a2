/*
 * Names a dependency by a scope and an id, joined as scope#id to form a fully qualified name that
 * can be parsed back. Equality, hashing and ordering all use scope and id only. As a result the
 * sort order agrees with equals, as the SortedSet behind DependencySet needs.
 */
package com.garderen.hpd.api;

import java.io.Serializable;

public class DependencyName
  implements Comparable, Serializable
{
  private String scope;
  private String id;
  public static final String DELIM = "#";
  public static final int SCOPE_MAX_LENGTH = 255;
  public static final int ID_MAX_LENGTH = 160;
  static final long serialVersionUID = 1L;

  public DependencyName(String scope, String id)
  {
    this.scope = scope;
    this.id = id;
  }

  public void validate()
    throws InvalidDependencyNameException
  {
    if (this.scope == null)
      throw new InvalidDependencyNameException("Scope must be non-null");
    // Limits are exclusive: a 254-character scope passes and a 255-character one fails; ids
    // likewise stop at 159 characters.
    if (this.scope.length() >= SCOPE_MAX_LENGTH)
      throw new InvalidDependencyNameException("Scope length must be less than 255");
    if (this.id == null)
      throw new InvalidDependencyNameException("ID must be non-null");
    if (this.id.length() >= ID_MAX_LENGTH)
      throw new InvalidDependencyNameException("ID length must be less than 160");
    // Only the scope is checked for '#', because parsing splits at the first '#' and so lets an id
    // contain it.
    if (this.scope.indexOf("#") > -1)
      throw new InvalidDependencyNameException("Illegal character in scope name '#' : " + this.scope);
  }

  public String getScope()
  {
    return this.scope;
  }

  public String getId()
  {
    return this.id;
  }

  public String getFQN()
  {
    return this.scope + "#" + this.id;
  }

  public static DependencyName createDependencyNameFromFQN(String fqn)
  {
    if (fqn.indexOf("#") < 0)
      throw new IllegalArgumentException("Not a valid FQN: [" + fqn + "]");
    // Limit 2 keeps later delimiters in the id: "a#b#c" gives scope "a" and id "b#c".
    String[] parts = fqn.split("#", 2);
    return new DependencyName(parts[0], parts[1]);
  }

  public int hashCode()
  {
    return getFQN().hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof DependencyName))
      return false;
    DependencyName other = (DependencyName)obj;
    if (!other.getScope().equals(getScope()))
      return false;
    return other.getId().equals(getId());
  }

  /**
   * Orders by scope, then by id; a non-DependencyName argument raises ClassCastException.
   */
  public int compareTo(Object obj)
  {
    DependencyName other = (DependencyName)obj;
    int i = this.scope.compareTo(other.getScope());
    if (i != 0)
      return i;
    return this.id.compareTo(other.getId());
  }
}
