/*
 * Application base whose only member is the Language enum, with PERSIAN its single value.
 */
package branovio.lib;

/**
 * Base of the app's Application, holding the language a picked date is given in.
 */
public class BaseApplication extends android.app.Application {
    public enum Language {PERSIAN}
}
