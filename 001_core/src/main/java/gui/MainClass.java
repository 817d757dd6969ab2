/*
 * Creates the processor and main window, attaches three devices to the processor's memory, then
 * links the devices and callbacks into both the window and the processor.
 */
package gui;

import core.ProcessorClass;

import devices.NetDevice;
import devices.PadWindow;
import devices.Timer;

public class MainClass {
	public static void main(String args[]){
		ProcessorClass processor = new ProcessorClass();
		MainWindow mw = new MainWindow(processor);
		PadWindow pad=new PadWindow(processor.mem,mw,mw,processor, 0xFFF0, 3);
		Timer timer=new Timer(processor.mem,processor, 0XFFE0,1);
		NetDevice net=new NetDevice(processor.mem, mw, processor, 0XFFD0, 2);

		mw.setPad(pad);
		mw.setTimer(timer);
		mw.setNetDevice(net);

		processor.setCallBack(mw);
		processor.setInterruptInterface(mw);
		processor.setTimer(timer);
		processor.setNetDevice(net);

		// Runs last, after every device and callback has been linked.
		mw.allChanged();
	}
}
