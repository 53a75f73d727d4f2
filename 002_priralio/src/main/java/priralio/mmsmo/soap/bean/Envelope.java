/*
 * JAXB binding for a DeliverReq SOAP message. The root element and its Header and Body are matched
 * in the SOAP envelope namespace. The nested classes follow the element tree down to sender,
 * recipient, timestamp, subject and callback. Binding is by field access, so the getters return
 * only what unmarshalling set, and a missing element leaves its field null, except for Sender,
 * which starts as an empty Address.
 */
package priralio.mmsmo.soap.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SOAP envelope of an MM7 DeliverReq: the fields the MO reducer reads.
 */
@XmlRootElement(name = "Envelope", namespace = Envelope.SOAP)
@XmlAccessorType(XmlAccessType.FIELD)
public class Envelope
{
	/**
	 * Of the annotations in this class, only Envelope, Header and Body name this namespace.
	 */
	public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String MM7 = "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-3";

	@XmlElement(name = "Header", namespace = SOAP)
	Header header;

	@XmlElement(name = "Body", namespace = SOAP)
	Body body;

	public Header getHeader()
	{
		return header;
	}

	public Body getBody()
	{
		return body;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Header
	{
		/**
		 * TransactionID is matched by its local name, with no namespace given in the annotation.
		 */
		@XmlElement(name = "TransactionID")
		String transactionID;

		public String getTransactionID()
		{
			return transactionID;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Body
	{
		@XmlElement(name = "DeliverReq")
		DeliverReq deliverReq;

		public DeliverReq getDeliverReq()
		{
			return deliverReq;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DeliverReq
	{
		@XmlElement(name = "SenderIdentification")
		SenderIdentification senderIdentification;

		/** Without a Sender element this stays an address with no number, so the CallBack stands in. */
		@XmlElement(name = "Sender")
		Address sender = new Address();

		@XmlElement(name = "Recipients")
		Recipients recipients;

		/**
		 * The timestamp is kept as raw text, and nothing here parses it.
		 */
		@XmlElement(name = "TimeStamp")
		String timeStamp;

		/**
		 * Kept as raw text, so an encoded-word subject arrives still encoded.
		 */
		@XmlElement(name = "Subject")
		String subject;

		@XmlElement(name = "CallBack")
		String callBack;

		public SenderIdentification getSenderIdentification()
		{
			return senderIdentification;
		}

		public Address getSender()
		{
			return sender;
		}

		public Recipients getRecipients()
		{
			return recipients;
		}

		public String getTimeStamp()
		{
			return timeStamp;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getCallBack()
		{
			return callBack;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SenderIdentification
	{
		@XmlElement(name = "VASPID")
		String vaspID;

		public String getVASPID()
		{
			return vaspID;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Recipients
	{
		/**
		 * A single Address, so one recipient number is read.
		 */
		@XmlElement(name = "To")
		Address to;

		public Address getTo()
		{
			return to;
		}
	}

	/** A Sender or To element: the number in it. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Address
	{
		/**
		 * The number is kept as text, so leading zeros of phone numbers are kept.
		 */
		@XmlElement(name = "Number")
		String number;

		public String getNumber()
		{
			return number;
		}
	}
}
