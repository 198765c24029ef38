/*
 * Annotations that Rest reads by reflection to build each request: POST gives the method's URL,
 * while JSON and MULTIPART mark which parameter becomes the request body.
 */
package branovio.lib.oracle.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that describe each call of an api interface. They are kept at run time because the
 * client reads them by reflection.
 */
public interface ApiAttributes {
    /**
     * The full URL the call posts to.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface POST {
        /**
         * Rest.url may swap its Api.API prefix for the "api" system property before the request is
         * sent.
         */
        String value();
    }

    /**
     * The argument is written with Gson as the JSON body.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface JSON {
    }

    /**
     * The map argument is sent as a multipart form: each entry is one part, a File entry a file
     * part named by its key.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface MULTIPART {
    }
}
