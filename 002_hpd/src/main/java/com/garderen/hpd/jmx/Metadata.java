package com.garderen.hpd.jmx;

import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.config.KiloMegaGigaNumberEditor;
import com.garderen.hpd.config.PercentageEditor;
import com.garderen.hpd.config.SmallTimeIntervalEditor;
import com.garderen.hpd.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

/**
 * A container for MBeans meta data.
 */
public class Metadata {

  // ------------------------------------------------------------------------
  // MBean Info Container
  // ------------------------------------------------------------------------
  
  /** The mBean info. */
  private MBeanInfo mBeanInfo;
  
  private String className;
  
  private String description;
  
  /**
   * Constructs the meta data for the given configurable, offering the
   * reconfigure operation.
   */
  public Metadata(Configurable config) {
    // Every metadata offers the reconfigure operation from the start, and its description reads
    // "<name> Configuration".
    Util.notNull("config", config);
    setClassName(config.getClass().getName());
    setDescription(config.getName() + " Configuration");
    addOperation(Jmx.Reconfigure.OPERATION);
  }
  
  /**
   * Gets the mBean info.
   */
  public MBeanInfo getMBeanInfo() {
    // This is built on the first call and cached. Attributes or operations added afterwards do not
    // appear in it.
    if (mBeanInfo==null) {
      mBeanInfo = new MBeanInfo(
          getClassName(), 
          getDescription(), 
          getAttributeInfo(), 
          null, // constructors
          getOperationInfo(), 
          null); // notifications
    }
    return mBeanInfo;
  }
  
  /**
   * Sets the mbean info class name.
   * 
   * @param className 
   */
  public void setClassName(String className) {
    this.className = className;
  }
  
  /**
   * Gets the mbean info class name;
   */
  public String getClassName() {
    return className;
  }
  
  /**
   * Sets the mbean info description.
   * 
   * @param description
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Gets the mbean info description.
   */
  public String getDescription() {
    return description;
  }

  // ------------------------------------------------------------------------
  // Operations
  // ------------------------------------------------------------------------

  private List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
  
  /**
   * Operations keep their insertion order, and duplicates are not filtered.
   */
  public void addOperation(MBeanOperationInfo operation) {
    operations.add(operation);
  }
  
  public MBeanOperationInfo[] getOperationInfo() {
    return (MBeanOperationInfo[])operations
      .toArray(new MBeanOperationInfo[operations.size()]);
  }
  
  // ------------------------------------------------------------------------
  // Attributes
  // ------------------------------------------------------------------------
  
  /**
   * Gets the property attribute definitions.
   */
  public MBeanAttributeInfo[] getAttributeInfo() {
    // Entries come out in HashMap iteration order, not in the order they were added.
    MBeanAttributeInfo[] infos = new MBeanAttributeInfo[getAttributes().size()];
    int i = 0;
    for (Attribute attdef : getAttributes().values()) {
      // The info is built from getType, so editor-backed and enum attributes are advertised as
      // String.
      infos[i++] = new MBeanAttributeInfo(
          attdef.getName(), 
          attdef.getType(), 
          attdef.getDescription(), 
          attdef.isReadable(), 
          attdef.isWritable(), 
          attdef.isIs());
    }
    return infos;
  }
  
  /** Maintains a map of all the property definitions */
  private Map<String,Attribute> attributes = new HashMap<String,Attribute>();

  /**
   * Gets the property definition map.
   */
  public Map<String,Attribute> getAttributes() {
    return attributes;
  }

  /**
   * Adds a property definition.
   * 
   * @param name 
   * @param type 
   * @param isWriteable 
   */
  public void addAttribute(String name, 
      String type, 
      boolean isWriteable) {
    // Without an explicit flag the attribute counts as persisted.
    final Attribute attdef = new Attribute(name, type, isWriteable, true);
    // An attribute with a name already present replaces the earlier definition.
    getAttributes().put(attdef.getName(), attdef);
  }
  
  /**
   * Adds a property definition.
   * 
   * @param name 
   * @param type 
   * @param isWriteable 
   */
  public void addAttribute(String name, 
      String type, 
      boolean isWriteable, 
      boolean isPersisted) {
    final Attribute attdef = new Attribute(name, type, isWriteable, isPersisted);
    getAttributes().put(attdef.getName(), attdef);
  }
  
  /**
   * Adds a property definition.
   * 
   * @param name 
   * @param type 
   * @param isWriteable 
   */
  public void addAttribute(String name, 
      String type, 
      boolean isWriteable, 
      boolean isPersisted, 
      boolean isIs) {
    final Attribute attdef = new Attribute(name, type, isWriteable, isPersisted, isIs);
    getAttributes().put(attdef.getName(), attdef);
  }

  /**
   * Gets an attribute definition.
   * 
   * @param name 
   */
  public Attribute getAttribute(String name) {
    // This returns null for a name that was never added.
    return getAttributes().get(name);
  }
  
  /**
   * An attribute definition. 
   * 
   */
  static public class Attribute extends MBeanAttributeInfo {

    /** Indicates whether this attribute is persisted. */
    private boolean persisted;
    
    /**
     * Gets the is persisted flag.
     */
    public boolean isPersisted() {
      return persisted;
    }
    
    /**
     * Sets the is persisted flag.
     * 
     * @param persisted true if persisted, defaults to false
     */
    public void setPersisted(boolean persisted) {
      this.persisted = persisted;
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public String getType() {
      // Values with a property editor or an enum type are exchanged as text, so their declared
      // type is reported as java.lang.String. Any other type passes through unchanged.
      String type = super.getType();
      if (type.equals(KiloMegaGigaNumberEditor.class.getName())) {
        return String.class.getName();
      } else if (type.equals(SmallTimeIntervalEditor.class.getName())) {
        return String.class.getName();
      } else if (type.equals(PercentageEditor.class.getName())) {
        return String.class.getName();
      } else if (Util.getClass(type).isEnum()) {
        return String.class.getName();
      }
      return type;
    }
    
    /**
     * Gets the peroperty editor type.
     */
    public String getPropertyEditorType() {
      // This returns the declared type, so editor-backed attributes report their editor class name.
      return super.getType();
    }
    
    /**
     * Converts a value to its open type: configurables by name, enums as
     * strings, anything else unchanged.
     * 
     * @param value
     */
    public Object toOpenType(Object value) {
      // Null passes through, configurables become their names, enums become toString(), and all
      // other values come back unchanged.
      if (value==null) {
        return value;
      } else if (value instanceof Configurable) {
        return ((Configurable)value).getName();
      } else if (value.getClass().isEnum()) {
        return value.toString();
      }
      return value;
    }
    
    /**
     * Constructs a new property attribute.
     * 
     * @param name 
     * @param type 
     * @param isWriteable
     */
    public Attribute(String name, 
        String type, 
        boolean isWriteable, 
        boolean isPersisted) {
      // The description equals the name, the attribute is always readable, and it is never an "is"
      // getter in this form.
      super(name, type, name, true, isWriteable, false);
      setPersisted(isPersisted);
    }
    
    /**
     * Constructs a new property attribute.
     * 
     * @param name 
     * @param type 
     * @param isWriteable
     * @param isIs
     */
    public Attribute(String name, 
        String type, 
        boolean isWriteable, 
        boolean isPersisted, 
        boolean isIs) {
      // Same as the constructor above, except that the isIs flag is passed through.
      super(name, type, name, true, isWriteable, isIs);
      setPersisted(isPersisted);
    }
  }

} // Metadata
