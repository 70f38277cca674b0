/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package googlefit.events;

public class GoogleFitNotSynchronizedEvent {
}
