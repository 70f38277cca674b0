/*
 * The two sleep depths, printed in lowercase for sleep descriptions.
 */
package telbetor;

public enum SleepType {
    LIGHT, DEEP;

    @Override
    public String toString() {
        return this == LIGHT ? "light" : this == DEEP ? "deep" : super.toString();
    }
}
