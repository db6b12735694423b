/*
 * Starts pairing when the wanted sensor turns up in discovery: a controller is acted on only if
 * its SN, the session and WeitaiModule's pairing state all match; a CGMWT_PAIR_DISCOVERED event is
 * then emitted and CGMManager.pair runs with a PairOperationCallback.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.ellelor.HuTang.MainActivity
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.microtechmd.blecomm.controller.BleControllerProxy

class PairDeviceDiscoverListener(private val session:Int,private val deviceSN:String,private val module:WeitaiModule,private val callback:Callback):
  OnDeviceDiscoverListener{
  override fun onDeviceDiscover(controllerProxy: BleControllerProxy) {
    if(MainActivity.mainActivity!=null){
      val sn=controllerProxy.sn
      println("except:发现设备："+sn)
      if(session==WeitaiModule.pairSession&&sn==deviceSN&&"none"==WeitaiModule.pairResult&&!WeitaiModule.isPairingStarted){
        // Set before pair() so later discoveries of the same SN do not start a second pair call.
        WeitaiModule.isPairingStarted=true
        println("except:开始配对设备："+sn)
        val params = Arguments.createMap().apply {
          putString("sn", sn)
        }
        module.emitEvent("CGMWT_PAIR_DISCOVERED", params)
        CGMManager.instance().pair(deviceSN,
          PairOperationCallback(session,callback,sn)
        )
      }
    }
  }

}
