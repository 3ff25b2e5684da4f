package builders.are.we.waf.api.responsecallback;

import builders.are.we.waf.libraries.volley.JSendResponse;

import java.lang.reflect.ParameterizedType;

/**
 * T must be a concrete class given by the direct subclass, because it is read back at runtime from
 * the generic superclass.
 */
public abstract class ApiResponseCallbackAbstract<T> extends ApiResponseAuthorizationCheckCallbackAbstract {

    private Class<T> inferredClass;

    @SuppressWarnings("unchecked")
    // the class is resolved from the generic type argument of the subclass
    private Class<T> getGenericClass() throws ClassNotFoundException {
        // Resolved once and cached. A class type argument prints as "class com.example.Foo";
        // splitting on the space keeps the part after "class ".
        if (inferredClass == null) {
            inferredClass =
                    (Class<T>) Class.forName(((ParameterizedType) getClass().getGenericSuperclass())
                            .getActualTypeArguments()[0]
                            .toString()
                            .split(" ")[1]);
        }
        return inferredClass;
    }

    @Override
    public void onSuccess(JSendResponse result) {
        try {
            // A class that cannot be found turns the success into an error, which then passes the
            // unauthorized check like any other error.
            this.onSuccess(result.getData(getGenericClass()), result);
        } catch (ClassNotFoundException e) {
            onError(new JSendResponse(JSendResponse.Status.ERROR, e.getMessage()));
        }
    }

    /**
     * Online implementation after the API request has succeeded. Override this to implement your actual business logic.
     * The object is typed to the value of generic T, when that is not possible, {@link
     * ApiResponseCallback#onError(JSendResponse)} is called instead
     *
     * @param data   psuedo typed data
     * @param result the JSend result from the API request.
     */
    public abstract void onSuccess(T data, JSendResponse result);

    /**
     * Called on a failure or error of the API request
     *
     * @param result                    the result from the API request.
     * @param undoneDueToInvalidToken   true when the response was unauthorized
     */
    @Override
    protected abstract void onFailureAndError(JSendResponse result, boolean undoneDueToInvalidToken);
}
