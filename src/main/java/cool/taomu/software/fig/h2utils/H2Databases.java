package cool.taomu.software.fig.h2utils;

import java.sql.SQLException;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Databases {

  private static final Logger LOG = LoggerFactory.getLogger(H2Databases.class);

  /**
   * 启动H2 TCP服务器
   */
  public static Server startServer(final Integer port) {
    try {
      Server server = null;
      LOG.info("启动H2服务器 port" + port);
      String portText = String.valueOf(port);
      String[] serverArgs = new String[] {"-tcpPort", portText};
      // Returns null when H2 reports a SQLException, such as a port already in use; any other
      // Throwable is rethrown unchecked.
      server = Server.createTcpServer(serverArgs).start();
      return server;
    } catch (final Throwable _t) {
      if (_t instanceof SQLException) {
        final SQLException ex = (SQLException)_t;
        LOG.info(ex.getMessage(), ex);
        return null;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
}
