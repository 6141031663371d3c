package app.dalvorio.dalvorio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// The radio API's answers for the tests, served on loopback: each path gives its answers ("status body") in
// turn, the last one again and again; the requests are kept. Each answer waits 100 ms: the HTTP client shares
// one context among its requests, and one answered at once can release the connection that the context then
// gives to the other request, still being prepared, which fails.
class FakeApi {

    final List<String> mRequests = new CopyOnWriteArrayList<>();
    final List<String> mAuthorizations = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> mAnswers = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    FakeApi() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", _exchange -> {
            String path = _exchange.getRequestURI().getPath();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<String> answers = mAnswers.get(path);
            String[] answer = (answers.size() > 1 ? answers.remove(0) : answers.get(0)).split(" ", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            mAuthorizations.add(_exchange.getRequestHeaders().getFirst("Authorization"));
            mRequests.add(_exchange.getRequestMethod() + " " + path + " "
                    + new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            _exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = _exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        setAddress("http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    void answer(String _path, String... _answers) {
        mAnswers.put(_path, Collections.synchronizedList(new ArrayList<>(Arrays.asList(_answers))));
    }

    int count(String _path) {
        return (int) mRequests.stream().filter(_request -> _request.split(" ")[1].equals(_path)).count();
    }

    void stop() {
        mServer.stop(0);
    }

    // points the app at an address where no server answers
    static void setNoServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            setAddress("http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    static void setAddress(String _address) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app.dalvorio.dalvorio", Context.MODE_PRIVATE).edit()
                .putString("api_url", _address)
                .putString("auth_url", _address)
                .commit();
    }

    // runs the main looper, without moving its clock, until the condition holds
    static void waitFor(BooleanSupplier _condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!_condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", _condition.getAsBoolean());
    }
}
