package core;

/**
 * Arithmetic and logic unit. It computes on 16-bit words and sets the N, Z, C and V flags of the
 * given PSR. After a subtraction C means "no borrow", as the condition codes expect.
 */
public class AluClass {
	
	public enum Operations
	{
		NOT,	// NOT op2 (MVN)
		ADD,
		ADC,
		SUB,
		SBC,
		CMP,	// as SUB, the result is not written back
		AND,
		OR,
		XOR,
		SHL,
		SHR,
		BIC;	// op1 AND NOT op2
	}
	
	private PsrClass psr=null;
	private short op1=0;
	private short op2=0;
	private short result=0;
	private Operations operation=null;
	
	public AluClass(PsrClass psr){
		this.psr=psr;
	}
	
	public void setOperands(short op1,short op2){
		this.op1=op1;
		this.op2=op2;
	}
	
	public void setOperation(Operations operation){
		this.operation=operation;
	}
	
	public void performOperation(){
		// Operands as unsigned 16-bit values, so bit 16 of a sum is the carry and a negative
		// difference is a borrow.
		int a=0xFFFF&op1;
		int b=0xFFFF&op2;
		int res=0;
		switch(operation){
		case NOT:
			res=~b;
			break;
		case ADD:
		case ADC:
			res=a+b;
			if (operation==Operations.ADC) res+=psr.getC();
			psr.setC(res>0xFFFF ? 1 : 0);
			// Overflow when both operands have the same sign and the result has the other one.
			psr.setV((((a^res)&(b^res))&0x8000)!=0 ? 1 : 0);
			break;
		case SUB:
		case SBC:
		case CMP:
			res=a-b;
			if (operation==Operations.SBC) res-=1-psr.getC();
			psr.setC(res>=0 ? 1 : 0);
			// Overflow when the operands have different signs and the result has the sign of b.
			psr.setV((((a^b)&(a^res))&0x8000)!=0 ? 1 : 0);
			break;
		case AND:
			res=a&b;
			break;
		case OR:
			res=a|b;
			break;
		case XOR:
			res=a^b;
			break;
		case BIC:
			res=a&~b;
			break;
		case SHL:
			res=a<<b;
			// The last bit shifted out is bit 16 of the widened result.
			if (b>0) psr.setC((res>>16)&1);
			break;
		case SHR:
			res=a>>>b;
			if (b>0) psr.setC((a>>(b-1))&1);
			break;
		}
		result=(short)res;
		psr.setN((result>>15)&1);
		psr.setZ(result==0 ? 1 : 0);
	}
	
	public short getResult(){
		return result;
	}
}
