package priralio.mmsplus.api;

/**
 * One attachment of an MMSPlus message. MMSPlusPacket keeps them in a list that it clears
 * before each template send.
 */
public class MMSPlusAttach
{
}
