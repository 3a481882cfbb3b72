/*
 * Equal only when both are non-null and their toJson strings match, so two nulls compare unequal.
 */
package util;

import model.JsonModel;

public class JsonEquality {
    public static<T extends JsonModel<?>> boolean jsonEquals(T a, T b){
        return a != null && b != null && a.toJson().toString().equals(b.toJson().toString());
    }
}
