/*
 * Validates voice-originated vehicle requests and turns each one into guarded calls on an injected
 * Transport. The Result it returns tells the caller whether the command was blocked, failed, was
 * already satisfied or was sent. A caller checks authorized first. A command method then validates
 * its arguments (throwing IllegalArgumentException for out-of-range input), reads readiness and
 * current state through Transport.call, and only then issues the writes that are still needed. A
 * null or out-of-range reply counts as unknown and blocks the command. Results carry requested and
 * expected raw values so a later reading can confirm that the vehicle reached the target.
 */
package com.minetor.launcher.vehicle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stateless holder of static helpers; every method works only on its arguments and the Transport
 * it is handed, so calls may come in any order.
 */
final class VoiceVehicleCommands {
    static final String VOICE_PACKAGE = "com.minetor.wake";
    /**
     * Compared against a lowercase hex string built in authorized, so it must stay lowercase with
     * no separators.
     */
    static final String VOICE_CERTIFICATE_SHA256 =
            "2e606126b253071890aff7865389038e997115fc5e71b4f7dd9240dba595e5fb";
    /**
     * DRIVER and PASSENGER are consecutive, which lets seatHeat loop from one zone to the other.
     */
    static final int DRIVER = 0;
    static final int PASSENGER = 1;
    static final int WINDOW = 3;
    /**
     * ALL and SUNROOF share the value 4; which meaning applies depends only on whether the value
     * is passed as a zone or as a body target.
     */
    static final int ALL = 4;
    static final int SUNSHADE = 20;
    static final int SUNROOF = 4;
    /**
     * OPEN and CLOSE are body actions; seatHeat instead takes action 0 or 1 and only compares it
     * with OPEN, so action 1 there means heating on.
     */
    static final int OPEN = 1;
    static final int CLOSE = 2;

    // Caller must be the voice package with exactly one signing certificate matching the pinned hash.
    static boolean authorized(
            int uid, String[] packages, int expectedUid, byte[][] signings) {
        // A negative uid, a mismatch with expectedUid or a missing package list rejects before any
        // hashing.
        if (uid < 0 || uid != expectedUid || packages == null)
            return false;
        // Exactly one signer is required; a multi-signer set returns false rather than checking
        // each entry.
        if (signings == null || signings.length != 1 || signings[0] == null)
            return false;
        boolean packageFound = false;
        // The loop keeps scanning after a match; any entry equal to VOICE_PACKAGE is enough, and
        // null entries simply don't match.
        for (String name : packages) {
            if (VOICE_PACKAGE.equals(name))
                packageFound = true;
        }
        if (!packageFound)
            return false;
        try {
            byte[] digest =
                    MessageDigest.getInstance("SHA-256").digest(signings[0]);
            StringBuilder actual = new StringBuilder(digest.length * 2);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte value : digest) {
                // Masking with 0xff first keeps negative bytes positive: byte -16 becomes 240, so
                // 240 >>> 4 is 15 ('f') and 240 & 0x0f is 0, giving "f0"; without the mask,
                // shifting a negative int would index past the table.
                actual.append(hex[(value & 0xff) >>> 4]);
                actual.append(hex[value & 0x0f]);
            }
            // Compares the full 64-character digest; any differing nibble returns false.
            return VOICE_CERTIFICATE_SHA256.equals(actual.toString());
        } catch (NoSuchAlgorithmException exception) {
            // If the runtime lacks SHA-256, the caller is treated as unauthorized.
            return false;
        }
    }

    /**
     * Throws for a target other than WINDOW, SUNROOF or SUNSHADE, an action other than OPEN or
     * CLOSE, or a position outside 0..4; e.g. (SUNSHADE, OPEN, 4) passes while (SUNSHADE, OPEN, 2)
     * fails the second check.
     */
    static void validateBody(int target, int action, int position) {
        if (!(target == WINDOW || target == SUNROOF || target == SUNSHADE)
                || !(action == OPEN || action == CLOSE) || position < 0
                || position > 4)
            throw new IllegalArgumentException("Unsupported body command");
        // Roof and shade targets accept only position 4; window targets may use any position from
        // 0 to 4.
        if ((target == SUNROOF || target == SUNSHADE) && position != 4)
            throw new IllegalArgumentException("Unsupported body command");
    }

    /**
     * raw is a displayed Celsius value limited to 32..64 inclusive; zone must be DRIVER, PASSENGER
     * or ALL.
     */
    static void validateTemperature(int raw, int zone) {
        if (raw < 32 || raw > 64 ||
                !(zone == DRIVER || zone == PASSENGER || zone == ALL))
            throw new IllegalArgumentException(
                    "Unsupported temperature command");
    }

    /**
     * Maps each supported transaction id to the exact payload size it must arrive with; an unknown
     * id throws before any size comparison, and a known id with another size throws, e.g. id 2
     * with size 8.
     */
    static void validatePayloadSize(int id, int payloadSize) {
        int expected;
        switch (id) {
            case 1:
            case 4:
            case 8:
            case 10:
            case 13:
                expected = 0;
                break;
            case 5:
            case 6:
            case 7:
            case 9:
                expected = 4;
                break;
            case 3:
            case 14:
                expected = 8;
                break;
            case 2:
                expected = 12;
                break;
            default:
                throw new IllegalArgumentException("Unsupported transaction");
        }
        if (payloadSize != expected)
            throw new IllegalArgumentException(
                    "Unexpected transaction arguments");
    }

    /**
     * Converts a displayed value to the native raw cell: 32 maps to 31, 64 to 32, and values
     * between shift down by 33, so 33 gives 0 and 63 gives 30. DRIVER is passed only so that the
     * zone check passes and the range test alone applies.
     */
    static int temperatureRaw(int displayedCelsius) {
        validateTemperature(displayedCelsius, DRIVER);
        return displayedCelsius == 32
                ? 31 : displayedCelsius == 64 ? 32 : displayedCelsius - 33;
    }

    /**
     * Fan levels outside 1..8 throw; fan relies on this before touching the transport.
     */
    static void validateFan(int raw) {
        if (raw < 1 || raw > 8)
            throw new IllegalArgumentException("Unsupported fan level");
    }

    /**
     * Seat heat takes action 0 or 1 rather than OPEN/CLOSE, so action 2 (CLOSE) is rejected here.
     */
    static void validateSeatHeat(int target, int action) {
        if (!(target == DRIVER || target == PASSENGER ||
                target == ALL) || !(action == 0 || action == 1))
            throw new IllegalArgumentException(
                    "Unsupported front seat heat command");
    }

    /**
     * Only replies 0 and 3 count as a confirmed seat-heat state, matching the two raw values
     * seatHeat writes.
     */
    static boolean validSeatHeatState(Integer state) {
        return state != null
                && (state == 0
                        || state == 3);
    }

    /**
     * Reports seat heat without writing: an equipped value other than 0 or 1 yields all nulls, 0
     * yields equipped false with no reads, and 1 reads both zones with id 35, replacing any reply
     * other than 0 or 3 with null.
     */
    static SeatHeatSnapshot seatHeatSnapshot(
            Transport transport, Integer equipped) {
        if (equipped == null || (equipped != 0 && equipped != 1))
            return new SeatHeatSnapshot(null, null, null);
        if (equipped == 0)
            return new SeatHeatSnapshot(false, null, null);
        Integer driver = transport.call("yfaircondition", 35, DRIVER);
        Integer passenger =
                transport.call("yfaircondition", 35, PASSENGER);
        return new SeatHeatSnapshot(true,
                validSeatHeatState(driver) ? driver : null,
                validSeatHeatState(passenger) ? passenger : null);
    }

    static Result seatHeat(
            Transport transport, int target, int action, Integer equipped) {
        validateSeatHeat(target, action);
        // Action 1 writes raw 3 and action 0 writes raw 0, the two states validSeatHeatState
        // accepts.
        int raw = action == OPEN ? 3 : 0;
        if (equipped == null || (equipped != 0 && equipped != 1))
            return seatHeatBlocked("seat_heat_equipment_unknown",
                    "Нет данных комплектации подогрева сидений", "equipment");
        if (equipped == 0)
            return seatHeatBlocked("seat_heat_unsupported",
                    "Подогрев сидений не заявлен комплектацией", "equipment");
        // Power must read exactly 2; the gates run equipment, then power, then state, so the first
        // failing gate names the reason.
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return seatHeatBlocked("vehicle_not_ready",
                    "Автомобиль не готов", "power");
        // Only zones covered by target are read; the other stays null and is skipped both in the
        // check below and in the loop.
        Integer initialDriver =
                target == PASSENGER ? null : transport.call("yfaircondition", 35, DRIVER);
        Integer initialPassenger =
                target == DRIVER ? null : transport.call("yfaircondition", 35, PASSENGER);
        // Every zone to be driven must report a confirmed state before anything is sent, so no
        // write happens on partial knowledge.
        if ((target != PASSENGER && !validSeatHeatState(initialDriver)) ||
                (target != DRIVER && !validSeatHeatState(initialPassenger)))
            return seatHeatBlocked("seat_heat_state_unknown",
                    "Нет подтверждённого состояния подогрева сидений", "state");
        // Starts as an already_at_target result whose sentCount doubles as the running count of
        // writes.
        Result result = seatHeatResult("sent", "already_at_target",
                "Подогрев уже в нужном состоянии", target, raw, 0, null);
        for (int zone = DRIVER; zone <= PASSENGER; zone++) {
            if ((target == DRIVER && zone == PASSENGER) ||
                    (target == PASSENGER && zone == DRIVER))
                continue;
            Integer current = zone == DRIVER ? initialDriver : initialPassenger;
            // A zone already at raw is skipped; with target ALL, action 1, driver at 3 and
            // passenger at 0, only the passenger gets a write, ending with sentCount 1.
            if (current == raw)
                continue;
            Integer sent =
                    transport.call("yfaircondition", 34, zone, raw);
            // A rejected write stops the loop; the fail result keeps how many zones were already
            // written, so an ALL request can report that the driver changed while the passenger
            // did not.
            if (sent == null || sent != 1)
                return seatHeatResult("fail", "native_rejected",
                        "Не удалось подтвердить отправку команды подогрева",
                        target, raw, result.sentCount, "native");
            result.sentCount++;
        }
        // With no writes, the already_at_target result is returned; otherwise a fresh sent result
        // carries the count.
        return result.sentCount == 0 ? result : seatHeatResult("sent", "sent",
                "Команда подогрева отправлена", target, raw, result.sentCount,
                null);
    }

    private static Result seatHeatBlocked(
            String code, String message, String reason) {
        Result result = blocked(code, message);
        result.reason = reason;
        return result;
    }

    /**
     * ALL fills both expected fields, DRIVER only the driver field and PASSENGER only the
     * passenger field.
     */
    private static Result seatHeatResult(String status, String code,
            String message, int target, int raw, int sent, String reason) {
        Result result = new Result(status, code, message);
        result.reason  = reason;
        if (target != PASSENGER)
            result.expectedDriverSeatHeatRaw = raw;
        if (target != DRIVER)
            result.expectedPassengerSeatHeatRaw = raw;
        result.sentCount = sent;
        return result;
    }

    /**
     * Requires power 2 and a climate state of 1; a state of 0 blocks with a request to switch
     * climate on, and any other reply blocks as unknown. The current fan level is never read, so
     * once the checks pass the write is always sent.
     */
    static Result fan(Transport transport, int raw) {
        validateFan(raw);
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer climateEnabled = transport.call("yfaircondition", 4);
        if (climateEnabled == null
                || (climateEnabled != 0 && climateEnabled != 1))
            return blocked("climate_unknown",
                    "Нет подтверждённого состояния климатической системы");
        if (climateEnabled == 0)
            return blocked("climate_off", "Сначала включите климатическую систему");
        Integer sent = transport.call("yfaircondition", 13, raw);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки скорости вентилятора");
        Result result = new Result("sent", "sent", "Команда вентилятора отправлена");
        result.requestedFanRaw = raw;
        result.expectedFanRaw = raw;
        result.sentCount = 1;
        return result;
    }

    static void validateRearDefog(int raw) {
        if (raw != 0 && raw != 1)
            throw new IllegalArgumentException("Unsupported rear defog state");
    }

    static void validateIntake(int raw) {
        if (raw != 0 && raw != 1)
            throw new IllegalArgumentException("Unsupported intake mode");
    }

    /**
     * Equipment is checked before any transport call, then power, then the current state via id
     * 20; when that already equals raw, the result returns with sentCount 0 and no write.
     */
    static Result rearDefog(Transport transport, int raw, Integer equipped) {
        validateRearDefog(raw);
        if (equipped == null || (equipped != 0 && equipped != 1))
            return blocked("rear_defog_equipment_unknown",
                    "Нет подтверждённых данных обогрева заднего стекла");
        if (equipped == 0)
            return blocked("rear_defog_unsupported",
                    "Обогрев заднего стекла не заявлен комплектацией");
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer current = transport.call("yfaircondition", 20);
        if (current == null || (current != 0 && current != 1))
            return blocked("rear_defog_unknown",
                    "Нет подтверждённого состояния обогрева заднего стекла");
        Result result = new Result("sent", current == raw ? "already_at_target" : "sent",
                current == raw ? "Настройка обогрева уже установлена" : "Команда обогрева отправлена");
        result.requestedRearDefogEnabled = raw;
        result.expectedRearDefogEnabled = raw;
        if (current == raw)
            return result;
        Integer sent = transport.call("yfaircondition", 19, raw);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки команды обогрева");
        result.sentCount = 1;
        return result;
    }

    /**
     * The current mode may read 0, 1 or 2 while requests accept only 0 or 1, so a reading of 2
     * never matches and always leads to a write.
     */
    static Result intake(Transport transport, int raw) {
        validateIntake(raw);
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer current = transport.call("yfaircondition", 27);
        if (current == null || current < 0 || current > 2)
            return blocked("intake_unknown",
                    "Нет подтверждённого режима забора воздуха");
        Result result = new Result("sent", current == raw ? "already_at_target" : "sent",
                current == raw ? "Режим забора воздуха уже установлен" : "Команда забора воздуха отправлена");
        result.requestedCycleMode = raw;
        result.expectedCycleMode = raw;
        if (current == raw)
            return result;
        Integer sent = transport.call("yfaircondition", 26, raw);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки режима забора воздуха");
        result.sentCount = 1;
        return result;
    }

    static void validateClimatePower(int raw) {
        if (raw != 0 && raw != 1)
            throw new IllegalArgumentException("Unsupported climate power state");
    }

    /**
     * Reads the same state id 4 that fan checks and writes id 3 only when the reading differs from
     * raw.
     */
    static Result climatePower(Transport transport, int raw) {
        validateClimatePower(raw);
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer current = transport.call("yfaircondition", 4);
        if (current == null || (current != 0 && current != 1))
            return blocked("climate_unknown",
                    "Нет подтверждённого состояния климатической системы");
        Result result = new Result("sent", current == raw ? "already_at_target" : "sent",
                current == raw ? "Климатическая система уже в нужном состоянии" : "Команда климатической системе отправлена");
        result.requestedAcEnabled = raw;
        result.expectedAcEnabled = raw;
        if (current == raw)
            return result;
        Integer sent = transport.call("yfaircondition", 3, raw);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки команды климатической системе");
        result.sentCount = 1;
        return result;
    }

    /**
     * Power is accepted anywhere in 1..3 here, unlike the other commands, which demand exactly 2,
     * and the vehicle must be stationary.
     */
    static Result extendHandles(Transport transport, Integer equipped) {
        if (equipped == null || (equipped != 0 && equipped != 1))
            return blocked("handles_equipment_unknown",
                    "Нет подтверждённых данных о выдвижных ручках");
        if (equipped == 0)
            return blocked("handles_unsupported",
                    "Выдвижные ручки не заявлены комплектацией");
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power < 1 || power > 3)
            return blocked("vehicle_not_ready",
                    "Нет подтверждённого питания автомобиля");
        Integer speed = transport.call("yfcarinfo", 15);
        // A reading counts only if it lies in 0..0xfffe and its product with 0.05625 is at most
        // 300. That caps usable raw values at 5333 (5333 * 0.05625 = 299.98), while 5334 gives
        // 300.04 and blocks.
        if (speed == null || speed < 0 || speed > 0xfffe ||
                speed * 0.05625 > 300)
            return blocked("speed_unknown", "Нет подтверждённых данных о скорости");
        // Any nonzero confirmed reading blocks.
        if (speed != 0)
            return blocked("vehicle_moving", "Для выдвижения ручек остановите автомобиль");
        Integer sent = transport.call("yfcarcontrol", 76, 1);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки команды ручкам");
        // Only the request is recorded; no expected field is set, since the final position is not
        // read back.
        Result result = new Result("sent", "sent", "Команда выдвижения ручек отправлена; положение не подтверждено");
        result.requestedHandlesExtended = 1;
        result.sentCount = 1;
        return result;
    }

    /**
     * Delegates with a null equipment value, which makes any SUNSHADE request block as equipment
     * unknown.
     */
    static Result body(
            Transport transport, int target, int action, int position) {
        return body(transport, target, action, position, null);
    }

    static Result body(Transport transport, int target, int action,
            int position, Integer equipped) {
        validateBody(target, action, position);
        // Shade requests branch off before the roof power check, because sunshade runs its own
        // gates.
        if (target == SUNSHADE)
            return sunshade(transport, action, equipped);
        // Window targets pass validation but always block here, without any transport call.
        if (target == WINDOW)
            return blocked("unsupported_backend",
                    "Прошивка не поддерживает управление стёклами с ГУ");
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer roof = transport.call("yfcarcontrol", 46);
        // Roof readings 0..6 are accepted; 2 and 4 block as anti-pinch, 6 is the open target and 3
        // the closed target.
        if (roof == null || roof < 0 || roof >= 7)
            return blocked("roof_not_ready", "Нет подтверждённых данных люка");
        if (roof == 2 || roof == 4)
            return blocked("roof_antipinch", "Сработала защита люка от защемления");
        int roofTarget = action == OPEN ? 6 : 3;
        if (roof == roofTarget)
            return new Result("sent", "already_at_target", "Люк уже в нужном положении");
        // Opening is allowed only from the closed reading 3; e.g. a reading of 5 blocks an open
        // but still allows a close.
        if (action == OPEN && roof != 3)
            return blocked("roof_not_closed", "Для полного открытия сначала закройте люк");
        // The write argument is 0 to open and 1 to close.
        Integer sent = transport.call("yfcarcontrol", 37, action == OPEN ? 0 : 1);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки команды люку");
        Result result = new Result("sent", "sent", "Команда люку отправлена");
        result.sentCount = 1;
        return result;
    }

    /**
     * Null, 0, 5 and anything above 6 are rejected.
     */
    static boolean validShadeState(Integer value) {
        return value != null && (value == 1 || value == 2 || value == 3
                || value == 4 || value == 6);
    }

    /**
     * Same gate order as the roof: equipment, power, then the current reading via id 40. Open
     * targets 6 and close targets 3, and the write argument is 1 to open and 0 to close, the
     * reverse of the roof command.
     */
    private static Result sunshade(
            Transport transport, int action, Integer equipped) {
        if (equipped == null || (equipped != 0 && equipped != 1))
            return blocked("shade_equipment_unknown",
                    "Нет подтверждённых данных об оснащении люком");
        if (equipped == 0)
            return blocked("shade_unsupported", "Люк не заявлен комплектацией");
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        Integer current = transport.call("yfcarcontrol", 40);
        if (!validShadeState(current))
            return blocked("shade_not_ready",
                    "Нет подтверждённого положения шторки люка");
        int target = action == OPEN ? 6 : 3;
        Result result = new Result("sent", current == target
                ? "already_at_target" : "sent",
                current == target ? "Шторка люка уже в нужном положении" : "Команда шторке люка отправлена");
        result.requestedShadeRaw = target;
        result.expectedShadeRaw = target;
        if (current == target)
            return result;
        Integer sent = transport.call("yfcarcontrol", 39, action == OPEN ? 1 : 0);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки команды шторке люка");
        result.sentCount = 1;
        return result;
    }

    /**
     * A single zone takes one step. For ALL, the driver step runs first. If that step did not end
     * with status sent, or SYNC was on (so the driver step already covers both zones), its result
     * is returned alone. Otherwise the passenger step follows, and its count and expected value
     * are merged into the driver result, unless the driver step sent nothing.
     */
    static Result temperature(Transport transport, int displayedC, int zone) {
        validateTemperature(displayedC, zone);
        if (zone != ALL)
            return temperatureStep(transport, displayedC, zone);
        Result first = temperatureStep(transport, displayedC, DRIVER);
        if (!"sent".equals(first.status) || first.syncBefore == null
                || first.syncBefore == 1)
            return first;
        Result second = temperatureStep(transport, displayedC, PASSENGER);
        if (!"sent".equals(second.status)) {
            // If the driver step sent nothing, the passenger outcome stands as is; otherwise a
            // partial_send failure keeps the driver step's details so the caller knows one write
            // went out.
            if (first.sentCount == 0)
                return second;
            Result partial = fail("partial_send",
                    "Отправлен только шаг температуры водителя");
            partial.sentCount = first.sentCount;
            partial.requestedRaw = first.requestedRaw;
            partial.syncBefore = first.syncBefore;
            partial.expectedDriverRaw = first.expectedDriverRaw;
            return partial;
        }
        // A driver already at target sent nothing, so the passenger step's outcome stands.
        if (first.sentCount == 0) {
            second.expectedDriverRaw = first.expectedDriverRaw;
            return second;
        }
        first.sentCount += second.sentCount;
        first.expectedPassengerRaw = second.expectedPassengerRaw;
        return first;
    }

    // Sends at most one up/down step towards the requested temperature per call.
    private static Result temperatureStep(
            Transport transport, int displayedC, int zone) {
        Integer power = transport.call("yfcarinfo", 22);
        if (power == null || power != 2)
            return blocked("vehicle_not_ready", "Автомобиль не готов");
        // SYNC must read 0 or 1, and a PASSENGER request is refused while SYNC is 1.
        Integer sync = transport.call("yfaircondition", 25);
        if (sync == null || (sync != 0 && sync != 1))
            return blocked("sync_unknown", "Нет подтверждённых данных SYNC");
        if (zone == PASSENGER && sync == 1)
            return blocked("passenger_sync_enabled",
                    "Для отдельной температуры пассажира сначала выключите SYNC");
        // The zone's current raw setting must lie in 0..32.
        Integer currentRaw = transport.call("yfaircondition", 12, zone);
        if (currentRaw == null || currentRaw < 0 || currentRaw > 32)
            return blocked("temperature_unknown",
                    "Нет подтверждённой температуры");
        // With SYNC on, a driver step also moves the passenger, so both zones must already agree
        // before stepping.
        if (zone == DRIVER && sync == 1) {
            Integer passenger = transport.call("yfaircondition", 12, PASSENGER);
            if (passenger == null || passenger < 0 || passenger > 32)
                return blocked("temperature_unknown",
                        "Нет подтверждённой температуры пассажира");
            if (!currentRaw.equals(passenger))
                return blocked("sync_inconsistent",
                        "Синхронизация зон не подтверждена");
        }
        int target = temperatureRaw(displayedC);
        // Native raw values 31 and 32 are the lowest and highest cells; others shift by one.
        int projectedCell = currentRaw == 31 ? 0
                : currentRaw == 32 ? 32 : currentRaw + 1;
        // Cell plus 32 gives the displayed value, e.g. raw 5 becomes cell 6, which shows as 38.
        int projectedC = projectedCell + 32;
        // The step is +1, -1 or 0 toward the requested cell; requesting 40 from raw 5 gives
        // signum(8 - 6) = +1, so the expected cell is 7 and expectedRaw is 6.
        int step = Integer.signum((displayedC - 32) - projectedCell);
        int expected = projectedCell + step;
        int expectedRaw = expected == 0 ? 31 : expected == 32 ? 32 : expected - 1;
        Result result = new Result("sent", "sent", "Команда температуры отправлена");
        result.requestedRaw = target;
        result.syncBefore = sync;
        if (zone == DRIVER)
            result.expectedDriverRaw = expectedRaw;
        else
            result.expectedPassengerRaw = expectedRaw;
        // When synced, the passenger follows the driver, so it gets the same expected value.
        if (sync == 1)
            result.expectedPassengerRaw = expectedRaw;
        // When already at target, returns a copy with status sent, code already_at_target and
        // sentCount 0.
        if (projectedC == displayedC) {
            Result alreadySet = new Result("sent", "already_at_target", "Температура уже установлена");
            alreadySet.requestedRaw = target;
            alreadySet.syncBefore = sync;
            alreadySet.expectedDriverRaw = result.expectedDriverRaw;
            alreadySet.expectedPassengerRaw = result.expectedPassengerRaw;
            return alreadySet;
        }
        // SYNC is read a second time just before the write; a change since the first read blocks
        // instead of stepping under stale assumptions.
        if (!sync.equals(transport.call("yfaircondition", 25)))
            return blocked("sync_changed", "Состояние SYNC изменилось");
        // Id 10 is used when the request is above the current value and 11 when below; only one
        // step goes out, so reaching a distant value takes repeated calls.
        int stepId = displayedC > projectedC ? 10 : 11;
        Integer sent = transport.call("yfaircondition", stepId, zone);
        if (sent == null || sent != 1)
            return fail("native_rejected", "Нет подтверждения отправки шага температуры");
        result.sentCount = 1;
        return result;
    }

    private static Result blocked(String code, String message) {
        return new Result("blocked", code, message);
    }

    private static Result fail(String code, String message) {
        return new Result("fail", code, message);
    }

    /**
     * Every caller treats a null reply as unknown or not sent, and only a reply of 1 confirms a
     * write.
     */
    interface Transport {
        Integer call(String service, int id, int... args);
    }

    /**
     * Status is sent, blocked or fail, and already_at_target keeps status sent with sentCount 0.
     * Optional fields stay null unless the producing command sets them.
     */
    static final class Result {
        final String status;
        final String code;
        final String message;
        /**
         * Number of write calls acknowledged with 1.
         */
        int sentCount;
        Integer requestedRaw;
        Integer expectedDriverRaw;
        Integer expectedPassengerRaw;
        Integer expectedDriverSeatHeatRaw;
        Integer expectedPassengerSeatHeatRaw;
        Integer requestedFanRaw;
        Integer expectedFanRaw;
        String reason;
        Integer requestedRearDefogEnabled;
        Integer expectedRearDefogEnabled;
        Integer requestedCycleMode;
        Integer expectedCycleMode;
        Integer requestedAcEnabled;
        Integer expectedAcEnabled;
        Integer requestedHandlesExtended;
        /**
         * The SYNC reading taken before a temperature step; temperature uses it to decide whether
         * a passenger step is needed.
         */
        Integer syncBefore;
        Integer requestedShadeRaw;
        Integer expectedShadeRaw;

        Result(String status, String code, String message) {
            this.status = status;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * A null equipped means unknown; driver and passenger values are null when not read or not
     * confirmed.
     */
    static final class SeatHeatSnapshot {
        final Boolean equipped;
        final Integer driverRaw;
        final Integer passengerRaw;
        SeatHeatSnapshot(Boolean equipped, Integer driverRaw,
                Integer passengerRaw) {
            this.equipped = equipped;
            this.driverRaw = driverRaw;
            this.passengerRaw = passengerRaw;
        }
    }
}
