/**
 * Puts this package's JAXB classes in one XML namespace with qualified elements.
 */
@XmlSchema(namespace = "http://www.garderen.com/schema/hpd-config", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garderen.hpd.dao;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
