/*
 * Matches network addresses against rules written as one address, a CIDR block, a dash range or a
 * hostname. compile must run before matches. It turns the rule text into an inclusive unsigned
 * numeric range plus the address byte length. matches then tests a candidate's value against that
 * range. IpRuleAny skips compilation and accepts every address.
 */
package com.caltenia.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.caltenia.xplatform.XCfg;

/**
 * Rules matching network addresses.
 */
public class TcpipRule {

	/**
	 * A fixed address (192.168.1.10), a range (192.168.1.0/24 or 192.168.1.10-192.168.1.20) or a hostname.
	 */
	public static class IpRule {
		public String rule;

		private BigInteger from;
		private BigInteger to;
		private int length;

		public void compile() throws UnknownHostException {
			if (rule.contains("/")) {
				String[] parts = rule.split("/");
				byte[] address = InetAddress.getByName(parts[0]).getAddress();
				// Example: a /24 on a 4-byte address leaves 32 − 24 = 8 host bits and a mask of
				// 255. So from clears the low byte and to sets it, whatever host bits the given
				// address had.
				int hostBits = address.length * 8 - Integer.parseInt(parts[1].trim());
				BigInteger mask = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE);
				from = new BigInteger(1, address).andNot(mask);
				to = from.or(mask);
				length = address.length;
			} else if (rule.matches("[0-9a-fA-F:.]+-[0-9a-fA-F:.]+")) {
				String[] parts = rule.split("-");
				byte[] first = InetAddress.getByName(parts[0]).getAddress();
				from = new BigInteger(1, first);
				to = new BigInteger(1, InetAddress.getByName(parts[1]).getAddress());
				length = first.length;
			} else {
				byte[] address = InetAddress.getByName(rule.trim()).getAddress();
				from = to = new BigInteger(1, address);
				length = address.length;
			}
		}

		public boolean matches(InetAddress address) {
			BigInteger a = new BigInteger(1, address.getAddress());
			// Comparing byte lengths keeps a 4-byte IPv4 address from matching a 16-byte IPv6
			// range whose numeric bounds happen to include its value.
			return address.getAddress().length == length && a.compareTo(from) >= 0 && a.compareTo(to) <= 0;
		}

		@Override
		public String toString() {
			return rule;
		}

		/**
		 * How the configuration editor shows a rule.
		 */
		@XCfg(label = "Fixed address, range or hostname")
		public static class Conf extends IpRule {
		}
	}

	/**
	 * Matches every address.
	 */
	public static class IpRuleAny extends IpRule {
		@Override
		public void compile() {
		}

		@Override
		public boolean matches(InetAddress address) {
			return true;
		}

		@Override
		public String toString() {
			return "*";
		}
	}
}
