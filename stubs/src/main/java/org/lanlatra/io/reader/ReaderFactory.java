// Stand-in for the reader library's factory, which no registry serves. It knows one reader.
package org.lanlatra.io.reader;

import java.util.Map;

public class ReaderFactory {

    public static StreamReader<Map<String, String>> getReader(ReaderRequest request) throws ReaderException {
        if (!"MapCSVReader".equals(request.getReaderHint())) {
            throw new ReaderException("No reader for hint " + request.getReaderHint());
        }
        return new MapCSVReader().init(request);
    }
}
