/*
 * Serves two roles, chosen by kind. As a Retrofit CallAdapter it turns a Call into a
 * CallCancelCompletableFuture that a CompletableFutureCallback completes. As a Gson
 * ObjectConstructor it creates an empty EnumSet or EnumMap whose enum class is the first type
 * argument of type. responseType returns type unchanged for every kind.
 */
package com.norterio.drivosdk;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

import retrofit2.Call;
import retrofit2.CallAdapter;

public final class ObjectConstructors implements CallAdapter, ObjectConstructor
{
    /**
     * When adapting, this is the response type reported to Retrofit; when constructing, it must be
     * a parameterized type whose first argument is the enum class.
     */
    public final Type type;
    // 0 and 1 select the callback kind when adapting; 2 builds an EnumSet, anything else an EnumMap
    public final int kind;
    
    public ObjectConstructors(final int kind, final Type type) {
        this.kind = kind;
        this.type = type;
    }
    
    @Override
    public Object adapt(final Call call) {
        // The call is enqueued asynchronously before returning, so the request is already under
        // way when the caller receives the future.
        switch (this.kind) {
            case 0: {
                final CallCancelCompletableFuture future = new CallCancelCompletableFuture(call);
                call.enqueue(new CompletableFutureCallback(future, 0));
                return future;
            }
            default: {
                final CallCancelCompletableFuture future2 = new CallCancelCompletableFuture(call);
                call.enqueue(new CompletableFutureCallback(future2, 1));
                return future2;
            }
        }
    }
    
    @Override
    public Type responseType() {
        // Both branches return type, so kind makes no difference to the reported response type.
        switch (this.kind) {
            case 0: {
                return this.type;
            }
            default: {
                return this.type;
            }
        }
    }
    
    @Override
    public Object construct() {
        switch (this.kind) {
            case 2: {
                final Type a = this.type;
                // Example: for EnumSet<Color> the first argument is Color.class and an empty
                // EnumSet of Color is returned; a raw EnumSet, or a first argument that is not a
                // Class, throws JsonIOException naming the type.
                if (a instanceof ParameterizedType) {
                    final Type type = ((ParameterizedType)a).getActualTypeArguments()[0];
                    if (type instanceof Class) {
                        return EnumSet.noneOf((Class)type);
                    }
                    final StringBuilder sb = new StringBuilder("Invalid EnumSet type: ");
                    sb.append(a.toString());
                    throw new JsonIOException(sb.toString());
                }
                else {
                    final StringBuilder sb2 = new StringBuilder("Invalid EnumSet type: ");
                    sb2.append(a.toString());
                    throw new JsonIOException(sb2.toString());
                }
            }
            // Every kind other than 2, including 0 and 1, lands here; EnumMap<Color, String>
            // yields an empty EnumMap keyed by Color.class, with the same JsonIOException rules as
            // the EnumSet case.
            default: {
                final Type a2 = this.type;
                if (a2 instanceof ParameterizedType) {
                    final Type type2 = ((ParameterizedType)a2).getActualTypeArguments()[0];
                    if (type2 instanceof Class) {
                        return new EnumMap((Class)type2);
                    }
                    final StringBuilder sb3 = new StringBuilder("Invalid EnumMap type: ");
                    sb3.append(a2.toString());
                    throw new JsonIOException(sb3.toString());
                }
                else {
                    final StringBuilder sb4 = new StringBuilder("Invalid EnumMap type: ");
                    sb4.append(a2.toString());
                    throw new JsonIOException(sb4.toString());
                }
            }
        }
    }
}
