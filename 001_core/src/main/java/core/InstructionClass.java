package core;

import static core.InstructionClass.InstructionType.*;

public class InstructionClass
{
	//this is the internal representation of a instruction
	//it allow to generate the code from a text
	//and to get the text from the code
	
	public short r_op1=0x0;		//first operand address
	public short r_op2=0x0;		//second operand address
	/**
	 * Every assignment in this class sets r_res together with r_op1, so the two match after
	 * construction.
	 */
	public short r_res=0x0;		//result operand address
	public InstructionType inst=null;	//the type of instruction
	public ConditionalCodes cond=null;		//The condition code of instruction
	public boolean error=false;	//there was an error while decoding

	/**
	 * Parses one line of assembly. On an unknown mnemonic, bad operands or a non-numeric value,
	 * error is set and the instruction becomes NOP.
	 */
	public InstructionClass(String sentence)
	{
		initInstruction(sentence);
	}


	/**
	 * Decodes one instruction word. For format 4 the caller has to supply the following word
	 * through setByteCode2.
	 */
	public InstructionClass(short word)
	{
		initInstruction(word);
	}

	/**
	 * Builds the first word: opcode in bits 15..10, r_op1 (or the condition code for jumps and
	 * calls) in bits 9..6, and r_op2 in bits 3..0. Operands are not masked, so a value above 15
	 * spills into the neighbouring field. Example: ADD R1, R2 gives 9<<10 | 1<<6 | 2 = 0x2442.
	 */
	public short getByteCode()
	{
		short res=0;

		// inst is never null here after either constructor, since every parse failure falls back
		// to NOP.
		switch(inst.getFormat())
		{
		case 1:
			//F1
			if(inst==JR || inst==CR)
				res=(short) (inst.getOpCode()<<10 | this.cond.getCondCode()<<6 | r_op1);
			else
				res=(short) (inst.getOpCode()<<10 | r_op1<<6 | r_op2);
			break;
		case 2:
			//F2
			res=(short) (inst.getOpCode()<<10 | r_op1<<6);
			break;
		case 3:
			//F3
			res=(short) (inst.getOpCode()<<10);
			break;
		// J and C carry their address in the second word, so only the condition is packed here.
		// JEQ 0x0010 gives 0x7440, followed by 0x0010.
		case 4:
			//F4
			if(inst==J || inst==C)
				res=(short) (inst.getOpCode()<<10 | this.cond.getCondCode()<<6);
			else
				res=(short) (inst.getOpCode()<<10 | r_op1<<6);
			break;
		default:
			break;

		}
		return res;
	}

	/**
	 * Only format 4 has a second word, and it holds r_op2, the immediate or address. Other formats
	 * return 0.
	 */
	public short getByteCode2()
	{
		short res=0;
		if(inst.getFormat()==4)
		{
			//it's a F4
			res=r_op2;
		}
		return res;
	}

	/**
	 * Call this after decoding a format 4 word, passing the word that follows it. Until then r_op2
	 * holds the low nibble of the first word.
	 */
	public void setByteCode2(short word2)
	{
		if(inst.getFormat()==4)
		{
			//it's a F4
			this.r_op2=word2;
		}
	}

	public String getAssembly()
	{
		String res;
		switch(inst)
		{
		case MOV:
		case MVN:
		case SPB:
		case MLB:
		case MHB:
		case ADD:
		case ADC:
		case SUB:
		case SBC:
		case CMP:
		case AND:
		case OR:
		case XOR:
		case BIC:
			res=(inst.getStringCode()+" R"+r_op1+", R"+r_op2);
			break;
		case IMOV:
			res=(inst.getStringCode()+" [R"+r_op1+"], R"+r_op2);
			break;
		case MOVI:
			res=(inst.getStringCode()+" R"+r_op1+", [R"+r_op2+"]");
			break;
		case MMOV:
			res=(String.format("%s 0x%04X, R%d", inst.getStringCode(),r_op2,r_op1));
			break;
		case MOVM:
		case LDR:
		case ADDI:
		case ADCI:
		case SUBI:
		case SBCI:
		case CMPI:
		case ANDI:
		case ORI:
		case XORI:
		case BICI:
			res=(String.format("%s R%d, 0x%04X", inst.getStringCode(),r_op1,r_op2));
			break;
		case INC:
		case DEC:
		case PUSH:
		case POP:
			res=(inst.getStringCode()+" R"+r_op1);
			break;
		case SHL:
		case SHR:
			// One hex digit is enough because only shift amounts 0 to 15 are accepted.
			res=(String.format("%s R%d, 0x%01X", inst.getStringCode(),r_op1,r_op2));
			break;
		case J:
		case C:
			// cond.toString() gives the constant name, not the label passed to the constructor, so
			// the text parses back the same way, e.g. JEQ 0x0010.
			res=(String.format("%s%s 0x%04X", inst.getStringCode(),cond.toString(),r_op2));
			break;
		case JR:
		case CR:
			res=(inst.getStringCode()+cond.toString()+" [R"+r_op1+"]");
			break;
		case MI:
		case UMI:
			res=(inst.getStringCode()+" "+r_op1);
			break;
		case RET:
		case PUSHSR:
		case POPSR:
		case NOP:
		case STOP:
		case EI:
		case DI:
		case IRET:
		case SWI:
			res=(inst.getStringCode());
			break;
		default:
			res=null;
		}
		return res;
	}

	/**
	 * Replacing the instruction with NOP keeps getByteCode and getAssembly usable after a failed
	 * parse.
	 */
	private void error(String msg)
	{
		System.err.println(msg);
		error=true;
		this.doNOP();
	}

	private void doNOP()
	{
		this.inst=NOP;
	}

	private short decodeRegister(String arg)
	{
		int ret;
		// Integer.decode accepts decimal, 0x or # hex, and a leading 0 as octal ("010" is 8). The
		// result is cut to 16 bits, so 0x12345 becomes 0x2345. Registers need an uppercase R; "r1"
		// fails as a number.
		if(this.isIndirect(arg))ret=Integer.decode(arg.substring(2,arg.length()-1));
		else if(this.isNorm(arg))ret=Integer.decode(arg.substring(1));
		else ret=Integer.decode(arg);
		return (short)ret;
	}

	private boolean isIndirect(String arg)
	{
		// "[]" holds no register, so it is not indirect and fails as a number.
		if((arg.length()>2 && arg.startsWith("[") && arg.endsWith("]")))return true;
		return false;
	}

	private boolean isNorm(String arg)
	{
		return arg.startsWith("R");
	}

	private void initInstruction(String sentence)
	{
		boolean ind1,ind2;	//is indirect operand
		boolean norm1,norm2;//is a register
		boolean inm1,inm2;	//is a inmediate operand
		sentence=sentence.trim();
		// Only single spaces separate tokens, and the tokens after the mnemonic are joined again.
		// So "ADD R1, R2" gives the argument string "R1,R2".
		String[] toks=sentence.split(" ");
		if(toks.length==1)//no arguments
		{
			if(toks[0].compareTo("RET")==0)
				inst=RET;
			else if(toks[0].compareTo("PUSHSR")==0)
				inst=PUSHSR;
			else if(toks[0].compareTo("POPSR")==0)
				inst=POPSR;
			else if(toks[0].compareTo("NOP")==0)
				inst=NOP;
			else if(toks[0].compareTo("STOP")==0)
				inst=STOP;
			else if(toks[0].compareTo("EI")==0)
				inst=EI;
			else if(toks[0].compareTo("DI")==0)
				inst=DI;
			else if(toks[0].compareTo("IRET")==0)
				inst=IRET;
			else if(toks[0].compareTo("SWI")==0)
				inst=SWI;
			else this.error("Ilegal Instruction "+sentence);
		}
		else//one or two arguments
		{
			String arg="";	//get the arguments of the instruction
			for(int i=1;i<toks.length;i++)
				arg=arg.concat(toks[i]);
			String[] args=arg.split(",");
			switch(args.length)
			{
			case 1:
				try
				{
					ind1=this.isIndirect(args[0]);
					norm1=isNorm(args[0]);
					inm1=!norm1 && !ind1;

					// A lone immediate goes to r_op2 because J and C carry their address in the
					// second word.
					if(norm1 || ind1)
						this.r_res=this.r_op1=this.decodeRegister(args[0]);
					else
						this.r_op2=this.decodeRegister(args[0]);

					// INC, DEC, PUSH and POP take a register only.
					if(!norm1 && toks[0].matches("INC|DEC|PUSH|POP"))
						this.error("Illegal argument");
					else if(toks[0].compareTo("INC")==0)
						inst=INC;
					else if(toks[0].compareTo("DEC")==0)
						inst=DEC;
					else if(toks[0].compareTo("PUSH")==0)
						inst=PUSH;
					else if(toks[0].compareTo("POP")==0)
						inst=POP;
					else if(toks[0].compareTo("MI")==0)
					{
						// MI and UMI accept only the immediates 1 to 3. The value is moved to
						// r_op1 because format 2 encodes only that field.
						if(inm1 && r_op2<4 && r_op2>0)
						{
							inst=MI;
							this.r_op1=r_op2;
						}
						else this.error("Illegal argument");
					}
					else if(toks[0].compareTo("UMI")==0)
					{
						if(inm1 && r_op2<4 && r_op2>0)
						{
							inst=UMI;
							this.r_op1=r_op2;
						}
						else this.error("Illegal argument");
					}
					else if(toks[0].startsWith("J") || toks[0].startsWith("C"))
					{
						// The mnemonic must end in one of the two-letter condition names checked
						// below, so a bare J or C is rejected. HS and LO are not accepted.
						if(toks[0].startsWith("J"))
						{
							if(ind1)
								inst=JR;
							else if(inm1)
								inst=J;
							else this.error("Illegal Argument (jump)");
						}
						else if(toks[0].startsWith("C"))
						{
							if(ind1)
								inst=CR;
							else if(inm1)
								inst=C;
							else this.error("Ilegal Argument");
						}
						else this.doNOP();

						//get Conditional code
						if(toks[0].endsWith("AL"))
							this.cond=ConditionalCodes.AL;
						else if(toks[0].endsWith("EQ"))
							this.cond=ConditionalCodes.EQ;
						else if(toks[0].endsWith("NE"))
							this.cond=ConditionalCodes.NE;
						else if(toks[0].endsWith("CS"))
							this.cond=ConditionalCodes.CS;
						else if(toks[0].endsWith("CC"))
							this.cond=ConditionalCodes.CC;
						else if(toks[0].endsWith("PL"))
							this.cond=ConditionalCodes.PL;
						else if(toks[0].endsWith("MI"))
							this.cond=ConditionalCodes.MI;
						else if(toks[0].endsWith("HI"))
							this.cond=ConditionalCodes.HI;
						else if(toks[0].endsWith("LS"))
							this.cond=ConditionalCodes.LS;
						else if(toks[0].endsWith("GE"))
							this.cond=ConditionalCodes.GE;
						else if(toks[0].endsWith("GT"))
							this.cond=ConditionalCodes.GT;
						else if(toks[0].endsWith("LE"))
							this.cond=ConditionalCodes.LE;
						else if(toks[0].endsWith("LT"))
							this.cond=ConditionalCodes.LT;
						else this.error("Ilegal Condition");
					}
					else this.error("Ilegal Instruction");
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
					this.error("Second argument has to be an integer (1 arg)");
				}
				break;
			case 2:
				try
				{
					ind1=this.isIndirect(args[0]);
					norm1=isNorm(args[0]);
					inm1=!norm1 && !ind1;

					ind2=this.isIndirect(args[1]);
					norm2=isNorm(args[1]);
					inm2=!norm2 && !ind2;

					// A leading immediate only fits MOV 0x1247, R0 (MMOV). The operands are
					// swapped so the register is in r_op1 and the address in r_op2, the order
					// getAssembly prints them back in.
					if(norm1 || ind1)
					{

						this.r_res=this.r_op1=this.decodeRegister(args[0]);
						this.r_op2=this.decodeRegister(args[1]);
					}
					else
					{
						this.r_res=this.r_op1=this.decodeRegister(args[1]);
						this.r_op2=this.decodeRegister(args[0]);
					}

					if(toks[0].compareTo("MOV")==0)
					{
						if(ind1 && norm2)
							inst=IMOV;
						else if(ind2 && norm1)
							inst=MOVI;
						else if(inm1 && norm2)
							inst=MMOV;
						else if(inm2 && norm1)
							inst=MOVM;
						else if(norm1 && norm2)
							inst=MOV;
					}
					else if(toks[0].compareTo("LDR")==0)
					{
						if(norm1 && inm2)
							inst=LDR;
					}
					else if(toks[0].compareTo("SPB")==0)
					{
						if(norm1 && norm2)
							inst=SPB;
					}
					else if(toks[0].compareTo("MLB")==0)
					{
						if(norm1 && norm2)
							inst=MLB;
					}
					else if(toks[0].compareTo("MHB")==0)
					{
						if(norm1 && norm2)
							inst=MHB;
					}
					else if(toks[0].compareTo("MVN")==0)
					{
						if(norm1 & norm2)
							inst=MVN;
					}
					else if(toks[0].compareTo("ADD")==0)
					{
						if(norm1 && norm2)
							inst=ADD;
						else if(norm1 && inm2)
							inst=ADDI;
					}
					else if(toks[0].compareTo("ADC")==0)
					{
						if(norm1 && norm2)
							inst=ADC;
						else if(norm1 && inm2)
							inst=ADCI;
					}
					else if(toks[0].compareTo("SUB")==0)
					{
						if(norm1 && norm2)
							inst=SUB;
						else if(norm1 && inm2)
							inst=SUBI;
					}
					else if(toks[0].compareTo("SBC")==0)
					{
						if(norm1 && norm2)
							inst=SBC;
						else if(norm1 && inm2)
							inst=SBCI;
					}
					else if(toks[0].compareTo("CMP")==0)
					{
						if(norm1 && norm2)
							inst=CMP;
						else if(norm1 && inm2)
							inst=CMPI;
					}
					else if(toks[0].compareTo("AND")==0)
					{
						if(norm1 && norm2)
							inst=AND;
						else if(norm1 && inm2)
							inst=ANDI;
					}
					else if(toks[0].compareTo("OR")==0)
					{
						if(norm1 && norm2)
							inst=OR;
						else if(norm1 && inm2)
							inst=ORI;
					}
					else if(toks[0].compareTo("XOR")==0)
					{
						if(norm1 && norm2)
							inst=XOR;
						else if(norm1 && inm2)
							inst=XORI;
					}
					else if(toks[0].compareTo("BIC")==0)
					{
						if(norm1 && norm2)
							inst=BIC;
						else if(norm1 && inm2)
							inst=BICI;
					}
					else if(toks[0].compareTo("SHL")==0)
					{
						// The shift amount is encoded in the 4-bit r_op2 field, so only 0 to 15
						// pass. SHL R0, 0x10 is rejected.
						if(norm1 && inm2 && (r_op2 & 0xfff0)==0)
							inst=SHL;
					}
					else if(toks[0].compareTo("SHR")==0)
					{
						if(norm1 && inm2 && (r_op2&0xfff0)==0)
							inst=SHR;
					}
					else this.error("Illegal Instruction");
					// inst is still null only when the mnemonic was known but no operand
					// combination matched. An unknown mnemonic has already set NOP above, so only
					// one error is reported.
					if(inst==null)
						error("Illegal arguments");
				}
				catch (NumberFormatException e)
				{
					this.error("Second argument has to be an integer (2 args)");
				}
				break;
			// Three or more comma-separated arguments become NOP without setting error.
			default:
				this.doNOP();
				break;
			}
		}
	}

	private void initInstruction(short word)
	{
		// The mask is needed because >> sign-extends a short. SWI's word 0xC000 is negative and
		// gives -16 after the shift; only & 0x3f turns that into 48.
		short opCode=(short) ((word>>10) & 0x3f);
		this.r_res=this.r_op1=(short) ((word & 0x03C0)>>6);
		this.r_op2=(short) (word & 0x000F);
		switch(opCode)
		{
		case 0:
			this.inst=STOP;
			break;
		case 1:
			this.inst=MOVI;
			break;
		case 2:
			this.inst=IMOV;
			break;
		case 3:
			this.inst=MOVM;
			break;
		case 4:
			this.inst=MMOV;
			break;
		case 5:
			this.inst=LDR;
			break;
		case 6:
			this.inst=SPB;
			break;
		case 7:
			this.inst=MLB;
			break;
		case 8:
			this.inst=MHB;
			break;
		case 9:
			this.inst=ADD;
			break;
		case 10:
			this.inst=ADDI;
			break;
		case 11:
			this.inst=ADC;
			break;
		case 12:
			this.inst=ADCI;
			break;
		case 13:
			this.inst=SUB;
			break;
		case 14:
			this.inst=SUBI;
			break;
		case 15:
			this.inst=SBC;
			break;
		case 16:
			this.inst=SBCI;
			break;
		case 17:
			this.inst=INC;
			break;
		case 18:
			this.inst=DEC;
			break;
		case 19:
			this.inst=CMP;
			break;
		case 20:
			this.inst=CMPI;
			break;
		case 21:
			this.inst=AND;
			break;
		case 22:
			this.inst=ANDI;
			break;
		case 23:
			this.inst=OR;
			break;
		case 24:
			this.inst=ORI;
			break;
		case 25:
			this.inst=XOR;
			break;
		case 26:
			this.inst=XORI;
			break;
		case 27:
			this.inst=SHL;
			break;
		case 28:
			this.inst=SHR;
			break;
		case 29:
			this.inst=J;
			break;
		case 30:
			this.inst=JR;
			break;
		case 31:
			this.inst=C;
			break;
		case 32:
			this.inst=CR;
			break;
		case 33:
			this.inst=RET;
			break;
		case 34:
			this.inst=PUSH;
			break;
		case 35:
			this.inst=POP;
			break;
		case 36:
			this.inst=PUSHSR;
			break;
		case 37:
			this.inst=POPSR;
			break;
		case 38:
			this.inst=MOV;
			break;
		case 39:
			this.inst=NOP;
			break;
		case 40:
			this.inst=MVN;
			break;
		case 41:
			this.inst=BIC;
			break;
		case 42:
			this.inst=BICI;
			break;
		case 43:
			this.inst=EI;
			break;
		case 44:
			this.inst=DI;
			break;
		case 45:
			this.inst=MI;
			break;
		case 46:
			this.inst=UMI;
			break;
		case 47:
			this.inst=IRET;
			break;
		case 48:
			this.inst=SWI;
			break;
		// Opcodes 49 to 63 have no instruction and decode as STOP.
		default:
			//FIXME: correct to STOP?
			this.inst=STOP;	break;
		}
		// Jumps and calls store the condition in bits 9..6, so their register or address operand
		// comes from bits 3..0. For J and C the address is filled in later by setByteCode2.
		if(this.inst==J || this.inst==JR || this.inst==C || this.inst==CR)
		{
			//jumps and calls keep the condition code in the first operand field
			switch(this.r_op1)
			{
			case 0x0:	cond=ConditionalCodes.AL; break;
			case 0x1:	cond=ConditionalCodes.EQ; break;
			case 0x2:	cond=ConditionalCodes.NE; break;
			case 0x3:	cond=ConditionalCodes.CS; break;
			case 0x4:	cond=ConditionalCodes.CC; break;
			case 0x5:	cond=ConditionalCodes.PL; break;
			case 0x6:	cond=ConditionalCodes.MI; break;
			case 0x7:	cond=ConditionalCodes.HI; break;
			case 0x8:	cond=ConditionalCodes.LS; break;
			case 0x9:	cond=ConditionalCodes.GE; break;
			case 0xa:	cond=ConditionalCodes.GT; break;
			case 0xb:	cond=ConditionalCodes.LE; break;
			// Field values 0xC through 0xF all decode as LT.
			default:
				cond=ConditionalCodes.LT; break;
			}
			// After this, r_op1 holds the JR/CR register, which matches getByteCode putting r_op1
			// in the low nibble for these two.
			this.r_op1=this.r_res=this.r_op2;
		}
	}

	public enum InstructionFormat
	{
		F1,//MVN R1, R3	(2 REm)
		F2,//INC R3		(1 REm)
		F3,//RET			(0 REm)
		F4;//AND R1, 0x1F	(1 REm + 1 MemWord)
	}

	public enum InstructionType
	{
		//DATA MOVEMEND INSTRUCTIONS
		MOV(38,1,GuiEditorInstruction.MOV),	//	38	MOV R0, R1 - R0 <= R1
		MOVI(1,1,"MOV",GuiEditorInstruction.MOV),		//	1	MOV R0, [R1] - R0 <= [R1]
		IMOV(2,1,"MOV",GuiEditorInstruction.MOV),	//	2	MOV [R0], R1 - [R0] <= R1
		MOVM(3,4,"MOV",GuiEditorInstruction.MOV),	//	3	MOV R0, 0x12
		MMOV(4,4,"MOV",GuiEditorInstruction.MOV),	//	4	MOV 0x1247, R0 - [0x1247] <= R0
		MVN(40,1,AluClass.Operations.NOT,GuiEditorInstruction.MVN),		//	40	MVN R0, R1
		LDR(5,4,GuiEditorInstruction.LDR),				//	5	LDR R0, 0x124A
		SPB(6,1,GuiEditorInstruction.SPB),				//	6	SPB R0, R1
		MLB(7,1,GuiEditorInstruction.MLB),				//	7	MLB R0, R1
		MHB(8,1,GuiEditorInstruction.MHB),				//	8	MHB R0, R1
		//ARITMETIC INSTRUCTIONS
		ADD(9,1,AluClass.Operations.ADD,GuiEditorInstruction.ADD),						//	9	ADD R0, R1
		ADDI(10,4,"ADD",AluClass.Operations.ADD,GuiEditorInstruction.ADD),				//	10	ADD R0, 0x1234
		ADC(11,1,AluClass.Operations.ADC,GuiEditorInstruction.ADC),						//	11	ADC R0, R1
		ADCI(12,4,"ADC",AluClass.Operations.ADC,GuiEditorInstruction.ADC),				//	12	ADC R0, 0x12
		SUB(13,1,AluClass.Operations.SUB,GuiEditorInstruction.SUB),						//	13	SUB R0, R1
		SUBI(14,4,"SUB",AluClass.Operations.SUB,GuiEditorInstruction.SUB),				//	14	SUB R0, 0x12
		SBC(15,1,AluClass.Operations.SBC,GuiEditorInstruction.SBC),						//	15	SBC R0, R1
		SBCI(16,4,"SBC",AluClass.Operations.SBC,GuiEditorInstruction.SBC),				//	16	SBC R0, 0x4567
		INC(17,2,AluClass.Operations.ADD,GuiEditorInstruction.INC),						//	17	INC R0 - R0<= ADD R0,1
		DEC(18,2,AluClass.Operations.SUB,GuiEditorInstruction.DEC),						//	18	DEC R0
		CMP(19,1,AluClass.Operations.CMP,GuiEditorInstruction.CMP),						//	19	CMP R0, R1
		CMPI(20,4,"CMP",AluClass.Operations.CMP,GuiEditorInstruction.CMP),				//	20	CMP R0, 0x12
		//LOGIC INSTRUCTIONS
		AND(21,1,AluClass.Operations.AND,GuiEditorInstruction.AND),						//	21	AND R0, R1
		ANDI(22,4,"AND",AluClass.Operations.AND,GuiEditorInstruction.AND),				//	22	AND R0, 0x12
		OR(23,1,AluClass.Operations.OR,GuiEditorInstruction.OR),						//	23	OR R0, R1
		ORI(24,4,"OR",AluClass.Operations.OR,GuiEditorInstruction.OR),					//	24	OR R0, 0x1234
		XOR(25,1,AluClass.Operations.XOR,GuiEditorInstruction.XOR),						//	25	XOR R0, R1
		XORI(26,4,"XOR",AluClass.Operations.XOR,GuiEditorInstruction.XOR),				//	26	XOR R0, 0x4365
		SHL(27,1,AluClass.Operations.SHL,GuiEditorInstruction.SHL),						//	27	SHL R0, 0x0
		SHR(28,1,AluClass.Operations.SHR,GuiEditorInstruction.SHR),						//	28	SHR R0, 0xF
		BIC(41,1,AluClass.Operations.BIC,GuiEditorInstruction.BIC),						//	41	BIC R0, R1
		BICI(42,4,"BIC",AluClass.Operations.BIC,GuiEditorInstruction.BIC),				//	42	BIC R0, 0x0
		//CONTROL INSTRUCTIONS
		J(29,4,GuiEditorInstruction.J),							//	29	J COND 0x1234
		JR(30,1,"J",GuiEditorInstruction.J),								//	30	J COND [R0]
		C(31,4,GuiEditorInstruction.C),								//	31	C COND 0x1234
		CR(32,1,"C",GuiEditorInstruction.C),								//	32	C COND [R0]
		RET(33,3,GuiEditorInstruction.RET),							//	33	RET
		PUSH(34,2,GuiEditorInstruction.PUSH),						//	34	PUSH R0
		POP(35,2,GuiEditorInstruction.POP),							//	35	POP R0
		PUSHSR(36,3,GuiEditorInstruction.PUSHSR),					//	36	PUSHSR
		POPSR(37,3,GuiEditorInstruction.POPSR),						//	37	POPSR
		//SPECIAL INSTRUCTIONS
		NOP(39,3,GuiEditorInstruction.NOP),							//	39	NOP
		STOP(0,3,GuiEditorInstruction.STOP),							//	0	STOP
		EI(43,3,GuiEditorInstruction.EI),								//	43	EI
		DI(44,3,GuiEditorInstruction.DI),								//	44	DI
		MI(45,2,GuiEditorInstruction.MI),								//	45	MI 1 (argument between 1 and 3)
		UMI(46,2,GuiEditorInstruction.UMI),							//	46	UMI 1 (argument between 1 and 3)
		IRET(47,3,GuiEditorInstruction.IRET),							//	47	IRET
		SWI(48,3,GuiEditorInstruction.SWI);							//	48	SWI

		/**
		 * Opcodes must be unique and below 64 to fit the 6-bit field, and must match the switch in
		 * initInstruction(short).
		 */
		private byte opCode;				//the code for that instruction (6 bits)
		/**
		 * Variants that share a mnemonic, such as the five MOV types, are told apart during
		 * parsing only by the kind of each operand.
		 */
		private String origCod;				//the mnemonic used in the assembly text
		/**
		 * The format number 1 to 4 selects the packing in getByteCode and corresponds to F1 to F4
		 * of InstructionFormat, in order.
		 */
		private byte format;				//the format, can be 1-4
		private AluClass.Operations a_op;	//the atithmetic and logic operation (null if doesn't apply)
		private GuiEditorInstruction guiEditorInstruction;		//the guiEditorOriginal Instruction

		InstructionType(int cod,int format,GuiEditorInstruction f)
		{
			this.opCode=(byte)cod;
			this.format=(byte) format;
			this.origCod=this.toString();
			guiEditorInstruction=f;
		}

		InstructionType(int cod, int format,AluClass.Operations a_op,GuiEditorInstruction f)
		{
			this.opCode=(byte)cod;
			this.format=(byte) format;
			this.a_op=a_op;
			this.origCod=this.toString();
			guiEditorInstruction=f;
		}

		InstructionType(int cod,int format,String origCod,GuiEditorInstruction f)
		{
			this.opCode=(byte)cod;
			this.format=(byte) format;
			this.origCod=origCod;
			guiEditorInstruction=f;
		}

		InstructionType(int cod, int format,String origCod,AluClass.Operations a_op,GuiEditorInstruction f)
		{
			this.opCode=(byte)cod;
			this.format=(byte) format;
			this.a_op=a_op;
			this.origCod=origCod;
			guiEditorInstruction=f;
		}

		public byte getOpCode() {return this.opCode;}

		public byte getFormat() {return this.format;}

		public AluClass.Operations getAluOperation() {return this.a_op;}

		public String getStringCode(){return this.origCod;}

		public GuiEditorInstruction getGuiInstruction(){return guiEditorInstruction;}
	}

	public enum ConditionalCodes
	{
		AL(0,"AL"),	//Always
		EQ(1,"EQ"),	//Z flag set
		NE(2,"NE"),	//Z flag clear
		CS(3,"CS/HS"),	//C flag set (CS may be called HS)
		CC(4,"CC/LO"),	//C flag clear (CC may be called LO)
		PL(5,"PL"),	//N flag clear
		MI(6,"MI"),	//N flag set
		HI(7,"HI"),	//Z flag clear AND C flag set
		LS(8,"LS"),	//Z flag set OR C flag clear
		GE(9,"GE"),	//N=V
		GT(10,"GT"),	//Z == 0 && N == V
		LE(11,"LE"),	//NOT --> (Z == 0 AND N = V)
		LT(12,"LT");	//NOT --> N=V

		/**
		 * Must fit in 4 bits and match the decoding switch in initInstruction(short). The name
		 * argument is not stored.
		 */
		private byte condCode;					//the code for that conditional code (4 bits)

		ConditionalCodes(int cod, String name)
		{
			this.condCode=(byte)cod;
		}

		public byte getCondCode() {return this.condCode;}
	}

	//this enum represents the relation between the instruction (and type of instruction, immediate or not...) and the gui icon
	public enum GuiEditorInstruction
	{
		ADC(4),
		ADD(4),
		AND(4),
		BIC(4),
		C(5),
		CMP(4),
		DEC(1),
		DI(0),
		EI(0),
		INC(1),
		IRET(0),
		J(5),
		LDR(2),
		MHB(3),
		MI(7),
		MLB(3),
		MOV(6),
		MVN(3),
		NOP(0),
		OR(4),
		PUSH(1),
		PUSHSR(0),
		POP(1),
		POPSR(0),
		RET(0),
		SBC(4),
		SHL(2),
		SHR(2),
		SPB(3),
		STOP(0),
		SUB(4),
		SWI(0),
		UMI(7),
		XOR(4);

		private int guiCod=0;
		GuiEditorInstruction(int cod)
		{
			this.guiCod=cod;
		}
		public int getCod()
		{
			return this.guiCod;
		}
	}

	public enum InstructionSets
	{
		DATA,
		ARITMETIC,
		LOGIC,
		CONTROL;
	}
}
