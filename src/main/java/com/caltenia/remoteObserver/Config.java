package com.caltenia.remoteObserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Converter of json and xml config files into java objects;
 * Converter of java objects into json config files;
 */
public class Config {

    private Config() {
    }

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Reads config from path, format chosen by file extension (xml or json)
     *
     * @param path
     * @return config object
     */
    public static <T> T getConfig(String path, Class<T> clazz) throws IOException, XException {
        File configFile = new File(path);
        // With no dot the index is -1, so the whole path is compared and the file is rejected as
        // unsupported. A dot only in a directory name, as in a.b/cfg, gives "b/cfg" and is
        // rejected the same way.
        int extensionPos = configFile.getAbsolutePath().lastIndexOf('.');

        if (configFile.exists()) {
            // Matching is case-sensitive, so "CONFIG.XML" is unsupported.
            switch (configFile.getAbsolutePath().substring(extensionPos + 1)) {
                case "xml":
                    return clazz.cast(X2O.mapFromXML(configFile));
                case "json":
                    return OBJECT_MAPPER.readValue(new File(path), clazz);
                default:
                    throw new UnsupportedOperationException();
            }
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Reads config from file
     *
     * @param file
     * @return config object
     */
    public static <T> T getConfig(File file, Class<T> clazz) throws IOException, XException {
        return getConfig(file.getAbsolutePath(), clazz);
    }

    public static void createConfig(File file, Object cfgToWrite) throws IOException {
        // This always writes JSON, whatever the file's extension.
        OBJECT_MAPPER.writeValue(file, cfgToWrite);
    }
}
