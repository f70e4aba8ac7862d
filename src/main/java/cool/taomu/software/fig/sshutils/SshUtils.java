/*
 * Opens one password-authenticated SSH session in the constructor and reuses it for every later
 * call until close() disconnects it. check runs a shell command inside a directory over an exec
 * channel and returns its standard output as text. sftp_get downloads one remote file into memory
 * and returns it as text. Each call opens and disconnects its own channel, so the two need only a
 * connected session and no order among themselves.
 */
package cool.taomu.software.fig.sshutils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH控制类
 */
@SuppressWarnings("all")
public class SshUtils implements AutoCloseable {
  /**
   * Connection settings for the constructor, which reads the fields directly; port is unboxed for
   * getSession, so a null port fails there with a NullPointerException.
   */
  @Accessors
  @ToString
  public static class ConfigEntity {
    private String username;
    
    private String password;
    
    private String host;
    
    private Integer port;
    
    public ConfigEntity(final String username, final String password, final String host, final Integer port) {
      this.username = username;
      this.password = password;
      this.host = host;
      this.port = port;
    }
    
    @Pure
    public String getUsername() {
      return this.username;
    }
    
    public void setUsername(final String username) {
      this.username = username;
    }
    
    @Pure
    public String getPassword() {
      return this.password;
    }
    
    public void setPassword(final String password) {
      this.password = password;
    }
    
    @Pure
    public String getHost() {
      return this.host;
    }
    
    public void setHost(final String host) {
      this.host = host;
    }
    
    @Pure
    public Integer getPort() {
      return this.port;
    }
    
    public void setPort(final Integer port) {
      this.port = port;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("username", this.username);
      b.add("password", this.password);
      b.add("host", this.host);
      b.add("port", this.port);
      return b.toString();
    }
  }
  
  private final Logger LOG = LoggerFactory.getLogger(SshUtils.class);
  
  private Session session;
  
  /**
   * contructor - create ssh session
   */
  public SshUtils(final SshUtils.ConfigEntity config) {
    try {
      final JSch jsch = new JSch();
      // With StrictHostKeyChecking set to yes below, JSch refuses the connection unless the host's
      // key is already listed in this known_hosts file.
      jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
      this.session = jsch.getSession(config.username, config.host, config.port);
      session.setPassword(config.password);
      final Properties sshConfig = new Properties();
      sshConfig.put("StrictHostKeyChecking", "yes");
      session.setConfig(sshConfig);
      // 30 * 1000 * 2000 evaluates to 60,000,000 milliseconds, which still fits in an int.
      session.setTimeout(30 * 1000 * 2000);
      // Any failure here, such as an unknown host key or a rejected password, is rethrown
      // unchecked through sneakyThrow, so no object is returned.
      session.connect();
      if (this.session.isConnected()) {
        this.LOG.info("ssh session connect success");
      } else {
        this.LOG.info("ssh session connect fail");
      }
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public String check(final String dir, final String cmd) {
    ChannelExec exec = null;
    try {
      exec = (ChannelExec) this.session.openChannel("exec");
      // The two parts are joined with ";" rather than "&&", so the shell runs cmd even when the cd
      // into dir fails.
      exec.setCommand(String.format("cd %s;%s", dir, cmd));
      exec.setInputStream(null);
      exec.setErrStream(System.err);
      // Only standard output is collected, read until end of stream; standard error goes straight
      // to System.err and never reaches the returned string.
      final InputStream input = exec.getInputStream();
      exec.connect();
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        bos.write(buffer, 0, read);
      }
      // The bytes are decoded with the platform default charset.
      final String content = new String(bos.toByteArray());
      input.close();
      exec.disconnect();
      return content;
    } catch (final Exception ex) {
      ex.printStackTrace();
      if (exec != null) {
        exec.disconnect();
      }
      // Unlike the constructor and sftp_get, failures here are printed and turned into a null
      // result instead of being thrown.
      return null;
    }
  }
  
  public String sftp_get(final String dir, final String filename) {
    ChannelSftp sftp = null;
    try {
      sftp = (ChannelSftp) this.session.openChannel("sftp");
      sftp.connect();
      sftp.cd(dir);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      // Carries the running byte total and the expected size between JSch's init callback, which
      // sets max, and its count callbacks, which add to transfered.
      abstract class ProgressMonitor implements SftpProgressMonitor {
        long transfered;
        
        long max = 0;
      }
      
      final ProgressMonitor progress = new ProgressMonitor() {
        public boolean count(final long count) {
          this.transfered = (this.transfered + count);
          // For example, a max of 4096 after 1024 bytes prints 25.00; a max of 0 gives Infinity or
          // NaN in double arithmetic rather than an exception.
          final double d = ((double) this.transfered / this.max) * 100.0;
          System.out.println(String.format("%s %d %d %.2f", filename, this.max, this.transfered, d));
          // Returning true tells JSch to keep transferring.
          return true;
        }
        
        public void end() {
          System.out.println("done.");
        }
        
        public void init(final int op, final String src, final String dest, final long max) {
          this.max = max;
        }
      };
      // The whole file is buffered in memory before it is decoded with the platform default
      // charset.
      sftp.get(filename, bos, progress);
      final String content = new String(bos.toByteArray());
      sftp.disconnect();
      return content;
    } catch (Throwable _e) {
      if (sftp != null) {
        sftp.disconnect();
      }
      // The channel is disconnected first, then the original throwable propagates unchecked to the
      // caller.
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public void close() throws Exception {
    // Only the session is closed here, because each call already disconnects the channel it
    // opened.
    session.disconnect();
  }
}
