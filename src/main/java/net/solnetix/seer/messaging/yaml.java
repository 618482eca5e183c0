package net.solnetix.seer.messaging;

import java.nio.charset.StandardCharsets;

import org.yaml.snakeyaml.Yaml;

/**
 * The YAML form of the processors' control messages.
 */
public class yaml {
	public static Object load(byte[] data) {
		return new Yaml().load(new String(data, StandardCharsets.UTF_8));
	}

	public static byte[] dump(Object data) {
		return new Yaml().dump(data).getBytes(StandardCharsets.UTF_8);
	}
}
