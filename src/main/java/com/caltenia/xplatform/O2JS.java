package com.caltenia.xplatform;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the JavaScript class of a Java class: a constructor named as X2O.mapToJS calls it, setting each mappable
 * field to its default. The file is &lt;package path&gt;/&lt;Class&gt;.js in the working directory.
 */
public class O2JS {

	public static String toJS(Class cl) throws Exception {
		String xclass = Xclass.toXclass(cl);
		StringBuilder sb = new StringBuilder();
		sb.append("function ").append(Xclass.getJSConstructor(xclass)).append("() {\n");
		for (Field field : Xclass.getMappableFields(cl)) {
			String value = Xclass.getDefaultValueAsString(field, cl);
			Primitive primitive = Xclass.getPrimitive(field);
			// Fields with no Primitive, or with an empty default, start as null; other defaults
			// are parsed and re-rendered as JS literals, so a String default ends up quoted.
			String js = primitive == null || "".equals(value) ? "null" : primitive.formatJS(primitive.parse(value));
			sb.append("\tthis.").append(field.getName()).append(" = ").append(js).append(";\n");
		}
		return sb.append("}\n").toString();
	}

	public static void main(String[] args) throws Exception {
		// args[0] is a fully qualified class name, e.g. a.b.C is written to a/b/C.js under the
		// working directory.
		File file = new File(args[0].replace(".", "/") + ".js");
		// A class in the default package has no parent directory to create.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.writeString(file.toPath(), toJS(Class.forName(args[0])), StandardCharsets.UTF_8);
	}
}
