/*
 * Checks how ErrorFactory sorts failures into typed errors: statuses 400 and 404 give a
 * ClientError, 401 an UnauthorizedError and 503 a ServerError, while an IOException gives a
 * NetworkError and the other throwable tested gives an UnexpectedError.
 */
package com.syvolin.fly360.data.net.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolin.fly360.FlyAppTest;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import retrofit2.Response;

/** How failed cloud calls become the errors the screens tell apart. */
public class ErrorFactoryTest extends FlyAppTest {

    /**
     * The content type is always JSON whatever the body holds, so the HTML and empty bodies show
     * that the status alone picks the error.
     */
    private static Exception fromStatus(int status, String body) {
        return ErrorFactory.fromResponse(Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void statusesMapToTheirErrorsAndFieldErrorsToTheirMessages() {
        ClientError fields = (ClientError) fromStatus(400, "{\"email\":[\"Taken.\"],\"handle\":[\"Bad.\"]}");
        assertEquals("Taken.", fields.getErrors().get("email"));
        assertEquals("Bad.", fields.getErrors().get("handle"));
        // A body that cannot be read as field errors still gives a ClientError, with an empty map
        // rather than a failure.
        assertTrue(((ClientError) fromStatus(404, "<html>")).getErrors().isEmpty());
        assertTrue(fromStatus(401, "{}") instanceof UnauthorizedError);
        assertTrue(fromStatus(503, "") instanceof ServerError);
        assertTrue(ErrorFactory.fromThrowable(new IOException()) instanceof NetworkError);
        assertTrue(ErrorFactory.fromThrowable(new IllegalStateException()) instanceof UnexpectedError);
    }
}
