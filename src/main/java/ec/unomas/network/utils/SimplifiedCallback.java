/*
 * Retrofit calls onFailure on network or conversion errors. Here it only writes an error log entry
 * tagged with the class name, so subclasses implement onResponse alone.
 */
package ec.unomas.network.utils;

import android.util.Log;

import com.mapbox.api.directions.v5.models.DirectionsResponse;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A directions callback whose failure only logs; the caller implements onResponse.
 */
public abstract class SimplifiedCallback implements Callback<DirectionsResponse> {

    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
        Log.e("SimplifiedCallback", "Directions request failed", throwable);
    }
}
