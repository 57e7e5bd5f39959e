/*
 * Stand-in for gdx-controllers-android, which no registry here serves. gdx-controllers-core creates
 * its Android manager by this class name; this one is the core's own ControllerManagerStub and
 * reports no connected pads. The remote's keys still reach Pads as key events.
 */
package com.badlogic.gdx.controllers.android

import com.badlogic.gdx.controllers.ControllerManagerStub

class AndroidControllers : ControllerManagerStub()
