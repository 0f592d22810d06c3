/*
 * Publishes the gate connection state as a Boolean; subscribers get the latest value at once, or
 * false before anything is published.
 */
package com.garnolio.icommunityqrcode.rx;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

public class RxBus {

    private final static BehaviorSubject<Boolean> behaviorSubject = BehaviorSubject.createDefault(false);

    public static Disposable subscribe(Consumer<Boolean> consumer) {
        return behaviorSubject.subscribe(consumer);
    }

    public static void publish(Boolean response) {
        behaviorSubject.onNext(response);
    }
}
