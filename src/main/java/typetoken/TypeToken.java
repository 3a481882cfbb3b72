/*
 * Captures a full generic type at runtime using Gson's internal type helpers. An anonymous
 * subclass records its type argument through the generic superclass, while of and ofType wrap a
 * given Type. Each constructor canonicalizes the type and computes its raw class and hash once.
 * Equality compares only the stored types, so tokens built either way for the same type are equal
 * and share a hash.
 */
package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Type type;
    final int hash;

    @SuppressWarnings("unchecked")
    final Class<? super T> rawType;

    /**
     * Only a subclass that supplies a type argument works here; a raw one makes
     * getSuperclassTypeArgument throw.
     */
    protected TypeToken() {
        this.type = getSuperclassTypeArgument(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    TypeToken(Type type) {
        // A null type is rejected by checkNotNull before anything else runs.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static <T> TypeToken<T> of(Class<T> type) {
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> ofType(Type type) {
        return new TypeToken<Object>(type);
    }

    // Reads the type argument given by an anonymous subclass, e.g. new TypeToken<List<String>>() {}.
    static Type getSuperclassTypeArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A raw superclass is a plain Class with no arguments to read, e.g. a subclass declared as
        // extends TypeToken.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Only the first type argument is read, since TypeToken has a single parameter.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override 
    public final boolean equals(Object o) {
        // For example, TypeToken.of(String.class) equals new TypeToken<String>() {} because both
        // hold the canonical String type.
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override 
    public final int hashCode() {
        return hash;
    }

    @Override 
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
