/*
 * Stand-in for the image host of the video posters (http://media.example/poster/<id>.jpg, the
 * posterurl of data/video.json): every poster is the same small PNG.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import java.util.Base64;

public class PosterImages {

    /** A 4x4 grey PNG. */
    static final byte[] POSTER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAADklEQVR4nGNoQAIMxHEAcFIYAYPG8BkAAAAASUVORK5CYII=");

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/poster/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, POSTER.length);
            ex.getResponseBody().write(POSTER);
            ex.close();
        });
    }
}
