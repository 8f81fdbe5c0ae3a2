package com.garderen.hpd.dao;

import com.garderen.hpd.config.HPDNotApplicableException;

public abstract class Dao {

    /**
     * Returns the identifier of this object; none by default.
     */
    public String getId() {
        // Returns null by default, so toString also returns null unless a subclass overrides this.
        return null;
    }
    
    /**
     * Sets the identifier of this object; ignored by default.
     * @param value
     */
    public void setId( String value ) {
    }
    
    /**
     * Throws HPDNotApplicableException naming the property whenever applies is false.
     */
    protected void assertApplies( String propertyName, boolean applies ) {
        if( applies == false ) {
            String msg = "Property "+propertyName+" does not apply for this configuration.";
            throw new HPDNotApplicableException( msg );
        }
    }

    public String toString() {
        return getId();
    }
}
