package in.co.torlevia.java;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * Agent start with the proxy not answering, in the Apache HTTP client mode: premain still
 * returns, with the proxy's settings and the metadata left empty.
 */
public class AgentStartWithoutProxyTest {

	@Test
	public void premainReturnsWhenTheProxyDoesNotAnswer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("sahi.proxy.port", "" + socket.getLocalPort());
		}
		System.setProperty("sahi.java.app.useApache", "true");
		System.setProperty("sahi.agent.js.path", "src/main/js/JavaAutomation.lib");
		SahiJavaAgent.premain(null, null);
	}
}
