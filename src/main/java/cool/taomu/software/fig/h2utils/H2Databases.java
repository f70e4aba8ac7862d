package cool.taomu.software.fig.h2utils;

import java.sql.SQLException;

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
      LOG.info("启动H2服务器 port" + port);
      // Returns null when H2 reports a SQLException, such as a port already in use.
      return Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
    } catch (final SQLException ex) {
      LOG.info(ex.getMessage(), ex);
      return null;
    }
  }
}
