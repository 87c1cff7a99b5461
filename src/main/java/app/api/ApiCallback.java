/*
 * Base for result callbacks: an anonymous subclass fixes T, and getType reads that argument back
 * by reflection so the answer can be parsed into T. onSuccess or onError then reports the outcome.
 */
package app.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Result callback of ApiClient.fetchData. Callers subclass it anonymously with the answer's type
 * (for example new ApiCallback&lt;List&lt;LangBean&gt;&gt;() {...}); getType() hands that type
 * argument to Gson.
 */
public abstract class ApiCallback<T> {

    /**
     * The type argument T as written by the anonymous subclass.
     */
    public Type getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("ApiCallback must be subclassed with a type argument");
        }
        // Index 0 is T, the only type parameter.
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public abstract void onSuccess(T data);

    public abstract void onError(String message);
}
