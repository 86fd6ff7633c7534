/*
 * Stand-in for the head unit's vehicle services, all answering from one Car: the native binder
 * services yfcarinfo, yfcarcontrol, yfaircondition and yfcarsetup (interface token = service name,
 * int arguments, a reply of exactly one int with no exception header; an unknown code or argument
 * fails the transaction), com.yftech.CarInfoService (AIDL, "com.yftech.carmanager.ICarInfo", code
 * 13: the consumption history of a slot) and MainService's equipment provider
 * content://com.yftech.mainservice.ShareDataProvider/data/table_car_config (one row of the car_*
 * flags). Writes change the car and answer 1, or 0 when refused (invalid value, or listed in
 * Car.refused).
 */
package headunit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import org.robolectric.android.controller.ContentProviderController;

public final class VehicleServices {
    static final String CAR_INFO = "com.yftech.carmanager.ICarInfo";
    static final String MAIN_SERVICE = "com.yftech.mainservice.ShareDataProvider";

    private VehicleServices() {}

    /** Registers the services and the equipment provider of this car. */
    public static void install(Car car) {
        for (Native service : new Native[] {new CarInfo(car), new CarControl(car),
                new AirCondition(car), new CarSetup(car)}) {
            HeadUnitServiceManager.register(service.name, service);
        }
        HeadUnitServiceManager.register("com.yftech.CarInfoService", new ConsumptionHistory(car));
        ContentProviderController.of(new CarConfig(car)).create(MAIN_SERVICE);
    }

    /** Convention N: the answer is one int, or null when the code or an argument is unknown. */
    private abstract static class Native extends Binder {
        final String name;
        final Car car;

        Native(String name, Car car) {
            this.name = name;
            this.car = car;
        }

        abstract Integer answer(int code, Parcel in);

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(name);
            Integer value;
            try {
                synchronized (car) {
                    car.advance();
                    value = answer(code, data);
                }
            } catch (IndexOutOfBoundsException e) {
                value = null;
            }
            if (value == null) return false;
            reply.writeInt(value);
            return true;
        }

        /** Applies a write of a valid value unless the car refuses it. */
        int write(int code, boolean valid, Runnable change) {
            if (!valid || car.refuses(name, code)) return 0;
            change.run();
            return 1;
        }

        /** Reads the value argument and writes it through set when valid accepts it. */
        int set(int code, Parcel in, IntPredicate valid, IntConsumer set) {
            int value = in.readInt();
            return write(code, valid.test(value), () -> set.accept(value));
        }

        static boolean flag(int value) { return value == 0 || value == 1; }
    }

    private static final class CarInfo extends Native {
        CarInfo(Car car) { super("yfcarinfo", car); }

        @Override Integer answer(int code, Parcel in) {
            switch (code) {
                case 22: return car.power;
                case 24: return car.powertrain;
                case 15: return car.speedRaw;
                case 9: return car.consumption;
                case 16: return car.gear;
                case 34: return car.driveMode;
                case 17: return car.brake;
                case 8: return car.recuperation;
                case 11: return car.systemRange;
                case 7: return new int[] {car.odometer, car.tripA, car.tripB}[in.readInt()];
                case 13: return new int[] {car.capacityRaw, car.batteryTemp, car.batteryTempMax,
                        car.batteryTempMin, car.soh, car.hvVoltage, car.isolation,
                        car.heaterWork, car.ptcWork}[in.readInt()];
                case 5: return car.doors[in.readInt()];
                case 3: {
                    int tyre = in.readInt(), field = in.readInt();
                    if (field == 4) return car.tyreFault[tyre];
                    if (field == 1) return car.tyrePressure[tyre];
                    if (field == 0) return car.tyreTemp[tyre];
                    return null;
                }
                case 4: {
                    int tyre = in.readInt();
                    return in.readInt() == 1 ? car.tyreWarning[tyre] : null;
                }
                default: return null;
            }
        }
    }

    private static final class CarControl extends Native {
        CarControl(Car car) { super("yfcarcontrol", car); }

        @Override Integer answer(int code, Parcel in) {
            switch (code) {
                case 60: {
                    switch (in.readInt()) {
                        case 10: return car.soc;
                        case 3: return car.fastCharging;
                        case 7: return car.slowCharging;
                        case 11: return car.chargeMinutes;
                        case 2: return car.connector1;
                        case 6: return car.connector2;
                        default: return null;
                    }
                }
                case 43: return car.ports[in.readInt()];
                case 46: return car.sunroof;
                // 0 opens fully, only from closed (3); 1 closes.
                case 37: return set(code, in, close -> close == 1 || close == 0 && car.sunroof == 3,
                        close -> car.sunroof = close == 1 ? 3 : 6);
                case 26: return in.readInt() == 5 ? car.reverseSound : null;
                case 25: {
                    int type = in.readInt(), value = in.readInt();
                    return write(code, type == 5 && flag(value), () -> car.reverseSound = value);
                }
                case 77: return car.handles;
                case 76: return write(code, in.readInt() == 1, () -> car.handles = 1);
                case 40: return car.sunshade;
                case 39: return set(code, in, Native::flag,
                        open -> car.sunshade = open == 1 ? 6 : 3);
                default: return null;
            }
        }
    }

    private static final class AirCondition extends Native {
        AirCondition(Car car) { super("yfaircondition", car); }

        @Override Integer answer(int code, Parcel in) {
            switch (code) {
                case 35: {
                    int item = in.readInt();
                    switch (item) {
                        case 0: case 1: return car.seatHeat[item];
                        case -236: return car.dieselAllowed;
                        case -235: return car.heaterError;
                        case -234: return car.batteryPtcSignal;
                        case -233: return car.batteryFuelHeating;
                        case -232: return car.batteryCooling;
                        case -231: return car.heaterFuel;
                        default: return null;
                    }
                }
                case 34: {
                    int item = in.readInt(), value = in.readInt();
                    if (item == -236) return write(code, flag(value), () -> car.dieselAllowed = value);
                    return write(code, (item == 0 || item == 1) && (value == 0 || value == 3),
                            () -> car.seatHeat[item] = value);
                }
                case 20: return car.rearDefog;
                case 19: return set(code, in, Native::flag, value -> car.rearDefog = value);
                case 12: return car.setpoint[in.readInt()];
                case 25: return car.sync;
                case 4: return car.climate;
                case 3: return set(code, in, Native::flag, value -> car.climate = value);
                case 14: return car.fan;
                case 13: return set(code, in, value -> value >= 1 && value <= 8,
                        value -> car.fan = value);
                case 27: return car.intake;
                case 26: return set(code, in, Native::flag, value -> car.intake = value);
                case 10: case 11: {
                    int step = code == 10 ? 1 : -1;
                    return set(code, in, zone -> zone == 0 || zone == 1, zone -> {
                        car.setpoint[zone] = stepped(car.setpoint[zone], step);
                        if (zone == 0 && car.sync == 1) car.setpoint[1] = car.setpoint[0];
                    });
                }
                default: return null;
            }
        }

        /** One cell up or down: cells 0 (LO, raw 31) .. 32 (HI, raw 32), raw k is cell k + 1. */
        private static int stepped(int raw, int step) {
            int cell = raw == 31 ? 0 : raw == 32 ? 32 : raw + 1;
            cell = Math.max(0, Math.min(32, cell + step));
            return cell == 0 ? 31 : cell == 32 ? 32 : cell - 1;
        }
    }

    private static final class CarSetup extends Native {
        CarSetup(Car car) { super("yfcarsetup", car); }

        @Override Integer answer(int code, Parcel in) {
            switch (code) {
                case 17: return car.autoHold;
                case 15: return car.creep;
                case 11: return car.hdc;
                case 4: return car.epsMode;
                case 9: return car.escMode;
                case 64: return car.brightness;
                case 16: return set(code, in, Native::flag, value -> car.autoHold = value);
                case 14: return set(code, in, Native::flag, value -> car.creep = value);
                case 10: return set(code, in, Native::flag, value -> car.hdc = value);
                case 3: return set(code, in, value -> value >= 1 && value <= 3,
                        value -> car.epsMode = value);
                // ESC off (0) only while standing.
                case 8: return set(code, in, value -> value >= 1 && value <= 2
                        || value == 0 && car.speedRaw == 0, value -> car.escMode = value);
                case 63: return set(code, in, value -> value >= 20 && value <= 100,
                        value -> car.brightness = value);
                default: return null;
            }
        }
    }

    /** Convention J: no exception, then the slot's bins as an int array (null gives -1). */
    private static final class ConsumptionHistory extends Binder {
        private final Car car;

        ConsumptionHistory(Car car) { this.car = car; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            if (code != 13) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(CAR_INFO);
            int slot = data.readInt();
            synchronized (car) {
                car.advance();
                if (!car.history.containsKey(slot)) {
                    reply.writeException(new IllegalArgumentException("History window " + slot));
                    return true;
                }
                int[] bins = car.history.get(slot);
                reply.writeNoException();
                reply.writeIntArray(bins == null ? null : bins.clone());
            }
            return true;
        }
    }

    /** MainService's table_car_config: one row of the car's car_* columns. */
    private static final class CarConfig extends ContentProvider {
        private final Car car;

        CarConfig(Car car) { this.car = car; }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            if (!"/data/table_car_config".equals(uri.getPath())) return null;
            synchronized (car) {
                MatrixCursor cursor = new MatrixCursor(
                        car.equipment.keySet().toArray(new String[0]));
                cursor.addRow(car.equipment.values().toArray());
                return cursor;
            }
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("Read-only");
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("Read-only");
        }

        @Override public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            throw new UnsupportedOperationException("Read-only");
        }
    }
}
