/**
 * JAXB beans of the MM7 DeliverReq SOAP envelope; elements below Header and Body are in the MM7
 * namespace (Envelope.MM7).
 */
@XmlSchema(namespace = Envelope.MM7, elementFormDefault = XmlNsForm.QUALIFIED)
package priralio.mmsmo.soap.bean;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
