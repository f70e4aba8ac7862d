/*
 * Checks that H2Databases.startServer brings up an H2 TCP server on a given port that answers JDBC
 * queries. It also checks that a second start on the same, now occupied, port returns null rather
 * than a server. The database file lives in a JUnit temporary directory.
 */
package cool.taomu.software.fig.h2utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class H2DatabasesTest {
  @TempDir
  Path dir;

  @Test
  public void startServerServesJdbcAndReturnsNullWhenPortIsTaken() throws Exception {
    String db = dir.resolve("fig").toAbsolutePath().toString();
    // H2 2.x creates no database through TCP, so it is made here first.
    DriverManager.getConnection("jdbc:h2:" + db, "sa", "").close();
    int port;
    // Binding port 0 lets the operating system choose a free port; the socket is closed right away
    // so the server under test can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Server server = H2Databases.startServer(port);
    assertNotNull(server);
    try {
      assertTrue(server.isRunning(false));
      try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/" + db, "sa", "");
          ResultSet rs = c.createStatement().executeQuery("SELECT 40 + 2")) {
        rs.next();
        assertEquals(42, rs.getInt(1));
      }
      assertNull(H2Databases.startServer(port));
    } finally {
      // Stopping in finally releases the port even when an assertion above fails.
      server.stop();
    }
  }
}
