/*
 * Type adapter for Number values that reads with the lazily parsed number strategy and writes
 * through the writer's Number overload.
 */
package com.norterio.drivosdk;

import com.google.gson.JsonSyntaxException;

public final class NumberTypeAdapter extends TypeAdapterBase {
    public final NumberStrategy numberStrategy = NumberStrategy.LAZILY_PARSED_NUMBER;
    public static final AdapterFactory FACTORY = new AdapterFactory(2, new NumberTypeAdapter());

    @Override
    public final Object read(JsonTokenReader jsonReader) {
        int token = jsonReader.peek();
        int tokenIndex = EnumIndex.ordinal(token);
        // Token indexes 5 and 6 go to the strategy, and 8 is consumed as JSON null, giving null;
        // any other token throws with its name and the reader's path.
        if (tokenIndex != 5 && tokenIndex != 6) {
            if (tokenIndex != 8) {
                throw new JsonSyntaxException("Expecting number, got: " + JsonTokenNames.nameOf(token) + "; at path " + jsonReader.getPath(false));
            }
            jsonReader.nextNull();
            return null;
        }
        return this.numberStrategy.read(jsonReader);
    }

    @Override
    public final void write(JsonTokenWriter jsonWriter, Object obj) {
        jsonWriter.value((Number) obj);
    }
}
