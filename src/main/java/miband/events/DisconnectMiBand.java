package miband.events;

/**
 * This event sends when the band should be disconnected.
 */
public class DisconnectMiBand {
}
