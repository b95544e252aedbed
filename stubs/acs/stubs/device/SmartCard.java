/*
 * Stand-in (device): a smart card as the reader stand-ins of ACS's libraries see it. A run puts one
 * into a reader with CardSlots; the reader powers it and passes each command APDU to it.
 */
package stubs.device;

public interface SmartCard {
    /** The answer to reset, returned when the reader powers the card. */
    byte[] atr();

    /** Answers one command APDU with its response data and status word. */
    byte[] transmit(byte[] apdu);
}
