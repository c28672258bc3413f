/*
 * Stands in for the geocoder and the Google map in the location tests. FakeGeocoder is a
 * Robolectric shadow that answers from the static PLACES list, which tests fill with addresses
 * built by place. FakeMap wraps a java.lang.reflect.Proxy of IGoogleMapDelegate in a real
 * GoogleMap; the proxy logs every call and keeps what the screen draws in public lists that tests
 * read. Before the first map is built, installFactories gives CameraUpdateFactory and
 * BitmapDescriptorFactory proxy delegates, once per JVM. Every proxy falls back to defaultValue
 * for calls it has no case for.
 */
package com.galvora.tech.getlanadating.location;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the map tests put in place of Google's services, which cannot be reached here: a geocoder that knows the
 * places a test names, and a GoogleMap built on a proxy of IGoogleMapDelegate that records what a screen asks of it.
 */
public final class MapsTestKit {

    private MapsTestKit() {
    }

    public static Address place(String city, String country, double latitude, double longitude) {
        // Only locality, country and coordinates are set; locality and coordinates are what
        // FakeGeocoder matches on.
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The geocoder: answers with the known place nearest to a point (within ~50 km), or the place of that name. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Static and shared by every test in the JVM, so each test must clear and refill it.
         */
        public static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Returning true lets code that checks Geocoder.isPresent go on to query the fake.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            // A place matches when both latitude and longitude lie within 0.5 degrees, and the
            // first match ends the loop, so at most one address comes back whatever maxResults
            // asks; (-32.9, -60.7) finds Rosario, while (-40, -30) gets an empty list.
            for (Address a : PLACES) {
                if (Math.abs(a.getLatitude() - latitude) < 0.5 && Math.abs(a.getLongitude() - longitude) < 0.5) {
                    found.add(a);
                    break;
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES) {
                // The name is trimmed and compared without case, so " salta " finds Salta; only
                // the first match is returned.
                if (a.getLocality().equalsIgnoreCase(name.trim())) {
                    found.add(a);
                    break;
                }
            }
            return found;
        }
    }

    /** A GoogleMap whose delegate records markers, circles, listeners and every call made on it. */
    public static final class FakeMap {
        /**
         * Each entry is the method name followed by its arguments as Arrays.toString renders them,
         * or the bare name for calls without arguments.
         */
        public final List<String> calls = new ArrayList<>();
        public final List<MarkerOptions> markerOptions = new ArrayList<>();
        /**
         * markers and markerTitles are parallel lists: a marker's title sits at the same index as
         * the marker itself.
         */
        public final List<Object> markers = new ArrayList<>();
        public final List<String> markerTitles = new ArrayList<>();
        public final List<CircleOptions> circles = new ArrayList<>();
        public final List<String> uiSettings = new ArrayList<>();
        /**
         * Null until the screen registers a listener; tapMarker needs it to be set.
         */
        public Object markerClickListener;
        public Object mapClickListener;
        public final GoogleMap map;

        public FakeMap() {
            // Runs first, so the factory proxies are in place before the screen moves the camera
            // or picks an icon on this map.
            installFactories();
            IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, (self, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                switch (method.getName()) {
                    case "addMarker":
                        // The options are kept as given, so tests read position and title straight
                        // from them; the returned proxy is what GoogleMap wraps into the Marker
                        // the screen receives.
                        MarkerOptions options = (MarkerOptions) args[0];
                        markerOptions.add(options);
                        Object marker = newMarker(options.getTitle());
                        markers.add(marker);
                        return marker;
                    case "addCircle":
                        circles.add((CircleOptions) args[0]);
                        // A circle only needs an object to wrap, and every call on it gets the
                        // default answer.
                        return proxy(com.google.android.gms.internal.maps.zzh.class, (s, m, a) -> defaultValue(s, m, a));
                    case "getUiSettings":
                        // Each call on the UI settings is logged into uiSettings with its
                        // arguments, then given the default answer.
                        return proxy(com.google.android.gms.maps.internal.IUiSettingsDelegate.class, (s, m, a) -> {
                            uiSettings.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
                            return defaultValue(s, m, a);
                        });
                    case "setOnMarkerClickListener":
                        markerClickListener = args[0];
                        return null;
                    case "setOnMapClickListener":
                        mapClickListener = args[0];
                        return null;
                    case "clear":
                        // Only the drawn items are emptied; calls, uiSettings and both listeners
                        // stay, so a test can still inspect earlier calls after a redraw.
                        markerOptions.clear();
                        markers.clear();
                        markerTitles.clear();
                        circles.clear();
                        return null;
                    default:
                        return defaultValue(self, method, args);
                }
            });
            map = new GoogleMap(delegate);
        }

        private Object newMarker(String title) {
            // A one-slot array holds the title so the lambda can change it; after setTitle,
            // getTitle returns the new value.
            final String[] state = {title};
            Object marker = proxy(com.google.android.gms.internal.maps.zzt.class, (self, method, args) -> {
                switch (method.getName()) {
                    case "setTitle":
                        state[0] = (String) args[0];
                        // indexOf compares with equals, which this proxy answers by identity
                        // through defaultValue, so the new title lands at this marker's own index
                        // in markerTitles.
                        markerTitles.set(markers.indexOf(self), state[0]);
                        return null;
                    case "getTitle":
                        return state[0];
                    case "zzj":
                        // A call named zzj with no arguments gets the proxy's identity hash; with
                        // one argument it gets whether that argument is this same proxy.
                        return args == null ? System.identityHashCode(self) : (Object) (args[0] == self);
                    default:
                        return defaultValue(self, method, args);
                }
            });
            // The title is appended here and the marker right after it in addMarker, which keeps
            // both lists aligned.
            markerTitles.add(title);
            return marker;
        }

        /** Taps the marker whose title is the given one, as the map would. */
        public boolean tapMarker(String title) throws Exception {
            // lastIndexOf picks the newest marker with that title; an unknown title gives index
            // -1, and get then throws.
            Object marker = markers.get(markerTitles.lastIndexOf(title));
            return ((com.google.android.gms.maps.internal.zzar) markerClickListener)
                    .zza((com.google.android.gms.internal.maps.zzt) marker);
        }
    }

    private static boolean factoriesInstalled;

    private static void installFactories() {
        // The factories are static and one JVM runs many tests, so they are set only once and
        // later FakeMaps reuse them.
        if (factoriesInstalled) {
            return;
        }
        // Every camera update becomes an ObjectWrapper of the factory method's name, and every
        // icon an ObjectWrapper of "icon".
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (self, method, args) -> ObjectWrapper.wrap(method.getName())));
        BitmapDescriptorFactory.zza(proxy(zze.class, (self, method, args) -> ObjectWrapper.wrap("icon")));
        factoriesInstalled = true;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements exactly the one interface given, loaded by that interface's class
        // loader, which makes the unchecked cast hold.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object defaultValue(Object self, Method method, Object[] args) {
        // A Proxy routes equals, hashCode and toString through the handler too, so they are
        // answered here by identity, which indexOf on the marker list relies on.
        switch (method.getName()) {
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "fake " + method.getDeclaringClass().getSimpleName();
            default:
                break;
        }
        // A handler returning null for a primitive return type makes the Proxy throw
        // NullPointerException, so each primitive gets its zero or false; any other type, void
        // included, gets null.
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
