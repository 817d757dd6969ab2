/*
 * Swing panel with three labelled text fields for a local port, a remote IP and a remote port,
 * filled from the constructor values. The fields can be edited freely, but the getters return new
 * values only after checkSanity accepts both ports. A caller should therefore call it and check
 * its result before reading them.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NetConfPane extends JPanel{
	private static final long serialVersionUID = 1L;
	private JTextField LPortField=null;
	private JTextField RPortField=null;
	private JTextField RIpField=null;
	/**
	 * These hold the last accepted settings, and the getters return these rather than the live
	 * field text.
	 */
	private int lport;
	private int rport;
	private String rip;
	
	public NetConfPane(int lport,int rport,String rip){
		super();
		init(lport,rport,rip);
	}
	
	private void init(int lport,int rport,String rip){
		this.lport=lport;
		this.rport=rport;
		this.rip=rip;
		
		setBorder(new EmptyBorder(10,0,10,0));
		
		// Three rows, one column and a 10px vertical gap; rows follow add order, which puts the
		// remote IP between the two ports.
		setLayout(new GridLayout(3,1,0,10));
		this.add(getLocalPortPane());
		this.add(getRemoteIpPane());
		this.add(getRemotePortPane());
		
	}
	
	private JPanel getLocalPortPane(){
		JPanel jp=new JPanel();
		jp.setLayout(new BorderLayout());		

		JLabel l=new JLabel("Local Port: ");
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		jp.add(l,BorderLayout.CENTER);
		
		LPortField=new JTextField(10);
		LPortField.setText(""+lport);
		jp.add(LPortField,BorderLayout.EAST);
		
		return jp;
	}

	private JPanel getRemotePortPane(){
		JPanel jp=new JPanel();
		jp.setLayout(new BorderLayout());		

		JLabel l=new JLabel("Remote Port: ");
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		jp.add(l,BorderLayout.CENTER);
		
		RPortField=new JTextField(10);
		RPortField.setText(""+rport);
		jp.add(RPortField,BorderLayout.EAST);
		
		return jp;
	}
	
	private JPanel getRemoteIpPane(){
		JPanel jp=new JPanel();
		jp.setLayout(new BorderLayout());		

		JLabel l=new JLabel("Remote IP: ");
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		jp.add(l,BorderLayout.CENTER);
		
		RIpField=new JTextField(10);
		RIpField.setText(rip);
		jp.add(RIpField,BorderLayout.EAST);
		
		return jp;
	}
	
	/**
	 * Stores the edits only when both ports parse to 1-65535. On false, all three stored values,
	 * the IP included, keep their previous settings.
	 */
	public boolean checkSanity(){
		String ip=RIpField.getText();
		Integer auxLPort,auxRPort;
		
		try{
			// decode also accepts hex and octal forms: "0x1F90" gives 8080, and a leading zero
			// means octal, so "010" gives 8.
			auxLPort=Integer.decode(LPortField.getText());
			auxRPort=Integer.decode(RPortField.getText());
		}catch(NumberFormatException ex){
			return false;
		}
		// Zero, negatives and anything above 65535 fail, for example 65536.
		if(auxLPort<=0 || auxLPort>0xFFFF || auxRPort<=0 || auxRPort>0xFFFF) return false;
		rip=ip;
		lport=auxLPort;
		rport=auxRPort;
		
		return true;
	}
	
	public int getLPort(){
		return lport;
	}
	
	public int getRPort(){
		return rport;
	}
	
	public String getRIp(){
		return rip;
	}
}
