/*
 * Holds a value with its context string that reads as a default until setValue is called, after
 * which the explicit value and context are reported even if null.
 */
package com.garderen.hpd.util;

import com.garderen.hpd.api.PropertyDetails;

public class Defaultable<T> implements PropertyDetails<T>
{
  private boolean useDefault = true;
  
  private T defaultValue;
  private T value;
  
  private String defaultContext;
  private String context;
  
  private PropertyFormatter formatter;
  
  
  /**
   * The prototype's current effective value and context become this instance's defaults, so a copy
   * starts out in default mode.
   */
  public Defaultable (Defaultable<T> prototype)
  {
    this.defaultValue = prototype.getValue();
    this.defaultContext = prototype.getContext();
    
    this.value = null;
    this.context = null;
  }
  
  
  public Defaultable (T v, String c)
  {
    this.defaultValue = v;
    this.defaultContext = c;
    
    this.value = null;
    this.context = null;
  }
  
  
  /**
   * Changing the default does not affect an instance already switched by setValue.
   */
  public void setDefaultValue (T v, String c)
  {
    this.defaultValue = v;
    this.defaultContext = c;
  }
  
  
  public void setValue (T v, String c)
  {
    this.useDefault = false;
    
    this.value = v;
    this.context = c;
  }
  
  
  public void setPropertyFormatter (PropertyFormatter formatter)
  {
    this.formatter = formatter;
  }
  
  
  public T getValue()
  { 
    return this.useDefault ? defaultValue : value;
  }

  
  public T getDefaultValue()
  {
    return defaultValue;
  }
  
  
  public String getContext()
  { 
    return this.useDefault ? this.defaultContext : this.context;
  }
  
  
  public boolean isDefault()
  {
    return useDefault;
  }
  
  
  public String getDetailText (String name)
  {
  	StringBuilder sb = new StringBuilder();

  	if (name != null)
  	  sb.append (name).append ("=[");
  	
  	sb.append (getValueAsText());
  	
  	if (name != null)
      sb.append (']');
  	
    // Context is always appended, e.g. name "port", value 80, context "file" gives port=[80]
    // (context=[file]).
    sb.append (" (context=[").append (getContext()).append ("])");
    
    return sb.toString();
  }
  

  public String getValueAsText()
  {
    // Without a formatter, a null value renders as the text null.
    return (this.formatter != null) ?
        this.formatter.getAsText (this.getValue()) :
        String.valueOf (this.getValue());
  }
}
