/*
 * Builds and shows the in-app help for the V2 launcher screen as one Russian text in a modal
 * dialog. The text is assembled section by section. Fixed paragraphs always appear, and extra
 * sentences or whole sections are added according to the equipment flags of the supplied
 * VehicleState and the steering and ESP flags in latestControls. The vehicle status message is
 * appended last. The activity also offers a small helper for short toast messages.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;
import com.minetor.launcher.vehicle.VehicleState;

/**
 * The activity implements LauncherService.Observer and DashboardView.Actions. Within the code
 * here, its own state is limited to the last quick-controls snapshot used by the help text.
 */
public final class MainActivity extends Activity implements LauncherService.Observer, DashboardView.Actions {

    /**
     * The help text reads only hasSteering and hasEsp from this field. While it is null, both the
     * steering-effort and ESP sentences are omitted from the Controls section, independently of
     * whether a VehicleState is available.
     */
    private QuickControlsState latestControls;

    /**
     * Every section is a title line, a paragraph and a blank line, in a fixed order. A null state
     * is allowed: each equipment check tests state first, so with null only the unconditional
     * sections and sentences appear, the Tyres and Comfort sections are skipped, and no status
     * message is added.
     */
    private void showV2Help(VehicleState state) {

        // Holds only the help body. The status message is added later to a separate builder, so
        // the body and the status stay distinct.
        StringBuilder text = new StringBuilder();
        text.append("Музыка\n");
        text.append("Если установлено приложение «Музыка», нажатие на картинку с нотой открывает его. ");
        text.append("Удержание Bluetooth открывает штатный список устройств. ");
        text.append("Короткое нажатие подключает последний телефон. ");
        text.append("Автовоспроизведение настраивается отдельно.\n\n");

        text.append("Навигация\n");
        text.append("Откройте «Настройки» → «Экран лаунчера» → «Навигация», ");
        text.append("чтобы включить вкладку и выбрать приложение. Вкладка находится над «Поездкой». ");
        text.append("На ней карта занимает и место плеера. Вернитесь на другую вкладку, чтобы снова увидеть плеер.\n");
        text.append("Open HeadUnit показывает Android Auto с телефона. WELT.4 переносит во вкладку уже открытую карту ");
        text.append("и возвращает её туда после переподключения, пока вкладка открыта. Для полного экрана откройте ");
        text.append("Open HeadUnit WELT обычным ярлыком. В режиме Native Wi-Fi вкладка сама запрашивает подключение. ");
        text.append("Для первого сопряжения нажмите «Настроить подключение», для повторной попытки — ");
        text.append("«Подключить по Wi-Fi».\n");
        text.append("Waze запускается с самого ГУ. Для официальной версии 4.91.0.2 на Android 6 нажмите во вкладке ");
        text.append("«Открыть Waze на весь экран». Встроенная карта доступна только для версий, которые разрешают оконный запуск.\n\n");

        text.append("Звуковые уведомления\n");
        text.append("В настройках можно включить два порога скорости и задать период повтора каждого. ");
        text.append("Пороги сравниваются с текущей скоростью на экране с учётом поправки. ");
        text.append("При первом превышении цифры мигают жёлтым и звучит один тон, при втором — красным и звучит двойной тон.\n\n");

        text.append("Голосовые уведомления\n");
        // The battery warning sentence is always present. The TPMS and fuel sentences are appended
        // to the same paragraph without their own line breaks, and each begins with a space so it
        // joins the previous sentence.
        text.append("По отдельности включаются предупреждения о снижении заряда до 20 и 10 %.");
        if (state != null && state.equipment.hasTpms) {
            text.append(" После перехода в READY и в поездке проверяется давление в шинах. Порог — ниже 2 бар.");
        }
        if (state != null && state.equipment.hasFuelHeater) {
            text.append(" В режиме READY лаунчер предупреждает голосом, когда топлива становится мало или оно заканчивается. Оба сообщения включены по умолчанию. Каждое можно отключить в настройках «Звуковые уведомления» в разделе «Голосовые предупреждения о топливе».");
        }
        // Closes the voice-notification paragraph after the optional sentences, so the blank line
        // before "Часы" appears whether or not any of them were added.
        text.append("\n\n");

        text.append("Часы\n");
        text.append("В настройках «Экран лаунчера» → «Коррекция часов» можно включить синхронизацию по GPS или задать поправку от −60 до +60 минут. По умолчанию GPS включён и сверяет время без интернета при наличии разрешения на местоположение. Часовой пояс берётся из настроек ГУ. После подтверждения времени GPS или Bluetooth ручная поправка отключается. При доступном интернете системное время сверяется по NTP.\n\n");

        text.append("Поездка\n");
        text.append("Слева переключаются вкладки. Во вкладке «Поездка» видны текущая поездка, общий пробег, Trip A и Trip B. Удержание «Эта поездка» сбрасывает её расстояние, максимум скорости и оценку энергии. Штатные счётчики сохраняются. Нажатие на скорость вверху показывает максимум. Средний и мгновенный расход показаны в кВт·ч/100 км. Мгновенный расход появляется при движении. Кнопки 10 / 50 / 100 км меняют период среднего расхода и графика.\n\n");

        text.append("Запас хода\n");
        text.append("Ярлык запаса хода открывает выбор. «Система» показывает данные автомобиля. «Коэффициент» умножает их на заданное число от 0 до 1. «Автоматически» оценивает пробег по заряду, ёмкости и расходу. Окно 10 / 50 / 100 км для прогноза настраивается отдельно от графика поездки. Знаком ≈ отмечены оценки.\n\n");

        text.append("Батарея\n");
        text.append("Нажатие на верхний показатель переключает заряд, SOH и напряжение. Удержание открывает энергопотребление VehicleCenter. На вкладке «Батарея» видны сводка и, при зарядке, тип подключения и оставшееся время, если автомобиль передаёт эти данные. Пометка raw у сопротивления изоляции означает исходное число ЭБУ. Температура батареи отображается после сопоставления с проверенным источником.\n\n");

        text.append("Состояние\n");
        // The base sentence about doors, ports and driving mode is always shown. The equipment
        // sentences follow in a fixed order: sunroof, rear defog, diesel heater switch, shared
        // power note, seat heating, fuel heater, battery fuel heating, battery PTC.
        text.append("Открытые двери выделяются на схеме. Ниже видны зарядные порты AC и DC. Вверху показаны режим движения и рекуперация.");
        if (state != null && state.equipment.hasSunroof) {
            text.append(" В строке «Люк» кнопка открывает закрытый люк или закрывает открытый, приоткрытый и приподнятый. При срабатывании защиты от защемления управление недоступно.");
        }
        if (state != null && state.equipment.hasRearDefog) {
            // The row name is taken from state.rearDefogLabel() instead of a fixed string, so the
            // help quotes whatever label that method returns.
            text.append(" Строка «").append(state.rearDefogLabel()).append("» показывает состояние штатного выключателя. Кнопка справа включает или выключает обогрев.");
        }
        if (state != null && state.equipment.hasDieselHeaterSwitch) {
            text.append(" В режиме READY кнопки «Включить» и «Выключить» в строке «Дизельный подогреватель» меняют штатное разрешение на вспомогательный догрев. При ошибке отопителя или недостатке топлива кнопка недоступна.");
        }
        // The power and response note is shared by the three switchable items. It is appended once
        // if any of them exists. For example, a car with both a sunroof and rear defog still gets
        // a single copy.
        if (state != null && (state.equipment.hasRearDefog || state.equipment.hasSunroof || state.equipment.hasDieselHeaterSwitch)) {
            text.append(" Кнопки доступны при включённом питании автомобиля. После нажатия показание обновится по ответу ГУ.");
        }
        if (state != null && state.equipment.hasSeatHeating) {
            text.append(" Обогрев передних сидений включается отдельными кнопками для водителя и пассажира.");
        }
        // hasFuelHeater is checked a second time here. A car with a fuel heater gets both the
        // voice-warning sentence above and this top-bar sentence.
        if (state != null && state.equipment.hasFuelHeater) {
            text.append(" В верхней полосе видно состояние дизельного подогревателя. Запас топлива появляется рядом только в режиме READY.");
        }
        if (state != null && state.equipment.hasBatteryFuelHeating) {
            text.append(" Дизельный подогреватель также может греть тяговую батарею. На вкладках «Батарея» и «Состояние» строка «Подогрев АКБ дизелем» показывает, сообщает ли автомобиль о нагреве батареи сейчас, в том числе при зарядке.");
        }
        if (state != null && state.equipment.hasBatteryPtcHeating) {
            text.append(" PTC АКБ показывает нагрев или терморегуляцию батареи.");
        }
        text.append("\n\n");

        text.append("Телеметрия\n");
        text.append("Кнопка «Данные» под шестерёнкой открывает вкладки с текущими показаниями и расшифровками. Пометка raw обозначает код ЭБУ. Отдельные строки подписаны как расчётные.\n\n");
        // Unlike the TPMS sentence above, this adds a whole titled section, and only when the car
        // reports TPMS.
        if (state != null && state.equipment.hasTpms) {
            text.append("Шины\n");
            text.append("Показания давления и температуры сгруппированы по колёсам.\n\n");
        }
        text.append("Управление\n");
        text.append("Вкладка содержит регулировку яркости, заставку и функции комплектации. Кнопки автомобиля показывают текущее состояние. «Выдвинуть ручки» отправляет разовую команду.");
        // These two sentences depend on latestControls, not on state. They can therefore appear
        // even when state is null, and can be missing when state is present.
        if (latestControls != null && latestControls.hasSteering) {
            text.append(" Нажмите «Усилие руля», чтобы выбрать «Стандарт» или «Спорт».");
        }
        if (latestControls != null && latestControls.hasEsp) {
            text.append(" Нажмите «ESP», чтобы выбрать «Нормальный», «Спорт» или «Отключить». Отключение ESP доступно после остановки.");
        }
        // Ends the Controls paragraph after the optional steering and ESP sentences.
        text.append(" Обновление сети 4G находится в настройках.\n\n");

        // Any nonzero return from DashboardV2.comfortCapabilities(state) shows the whole Comfort
        // section. A result of 0 or a null state leaves it out.
        if (state != null && DashboardV2.comfortCapabilities(state) != 0) {
            text.append("Комфорт\n");
            text.append("Доступные настройки зависят от комплектации. «Запоминать настройку» восстанавливает состояние внешнего звука заднего хода при READY. «Поддерживать обогрев» снова включает обогрев заднего стекла и зеркал после штатного отключения. Выключение кнопкой в лаунчере прекращает поддержку до следующего READY. Можно отдельно включить обогрев стекла и выбранных передних сидений при READY.\n\n");
        }

        text.append("ADB\n");
        text.append("Кнопка в разделе «Связь и система» показывает состояние службы ADB на ГУ. При состоянии «Отключён» она запускает службу, при состоянии «Запущен» — перезапускает её. Текущее подключение при перезапуске прерывается.\n\n");

        text.append("Приложения\n");
        // The last section ends without a trailing blank line. The separator before the status
        // message is added only when a state exists, so the dialog never ends with empty lines.
        text.append("Нажмите «+», чтобы увидеть установленные приложения с иконками. Удерживайте ярлык, чтобы заменить или очистить его. Настройки и выбор приложений доступны после остановки. Пункт «Домашний экран после загрузки» позволяет закрепить системную V2 или вернуться к выбору Android.");

        // The body is copied into a new builder so statusMessage can be appended after it. With a
        // null state, message is identical to text.
        StringBuilder message = new StringBuilder(text.toString());
        if (state != null) {
            message.append("\n\n").append(state.statusMessage);
        }

        // A positive button with a null listener only dismisses the dialog, so closing the help
        // performs no other action.
        new AlertDialog.Builder(this)
                .setTitle("Помощь · WELT Launcher V2")
                .setMessage(message.toString())
                .setPositiveButton("Понятно", null)
                .show();
    }

    /**
     * Shows value for Toast.LENGTH_SHORT using this activity as the context.
     */
    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }
}
