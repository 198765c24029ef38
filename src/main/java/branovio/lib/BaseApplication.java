package branovio.lib;

/**
 * Base of the app's Application, holding the languages a picked date can be given in.
 */
public class BaseApplication extends android.app.Application {
    public enum Language {PERSIAN, ENGLISH}
}
