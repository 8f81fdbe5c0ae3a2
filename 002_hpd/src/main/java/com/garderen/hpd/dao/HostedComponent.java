/*
 * Base for components placed on a host, holding a host reference and an optional port, both as XML
 * attributes.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hostedComponent")
public abstract class HostedComponent
    extends Component
    implements Serializable
{

    @XmlAttribute
    @XmlIDREF
    protected Object host;
    @XmlAttribute
    protected Integer port;

    public Object getHost() {
        return host;
    }

    public void setHost(Object value) {
        this.host = value;
    }

    public boolean isSetHost() {
        return (this.host!= null);
    }

    /**
     * Unboxes the Integer, so it throws NullPointerException while the port is unset; check
     * isSetPort first.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public boolean isSetPort() {
        return (this.port!= null);
    }

    public void unsetPort() {
        this.port = null;
    }

}
