package miband.events;

/**
 * This event sends when application wants to do with a band but the band is not connected.
 */
public class MiBandNotConnected {
}
