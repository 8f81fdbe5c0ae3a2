/*
 * A setting's value, its default, its setting context and whether the default applies, plus
 * labelled detail text.
 */
package com.garderen.hpd.api;

public abstract interface PropertyDetails<T>
{
  public abstract T getValue();

  public abstract T getDefaultValue();

  public abstract String getContext();

  public abstract boolean isDefault();

  public abstract String getDetailText(String name);
}
