/*
 * Holds no members, and its private constructor prevents instances.
 */
package nl.zalrerio.jktx;

public final class GLConstants {

    private GLConstants() {
    }

}
