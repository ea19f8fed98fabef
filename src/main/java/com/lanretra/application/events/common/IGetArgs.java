/*
 * Contract for events that can pack their data into an Android Bundle.
 */
package com.lanretra.application.events.common;

import android.os.Bundle;

public interface IGetArgs {
    Bundle getArgs();
}
