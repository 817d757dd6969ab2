package core;

import core.interfaces.InterruptInterface;

import util.Messages;

/**
 * The Control Unit of the processor, that takes care of executing instructions
 * 
 *
 */
public class ControlUnitClass {
	
	/** Program Counter **/
	private short PC=0; 
	
	/** Previous Program Counter 
	 * Keeps the value of PC just before its increment (debugging unly)
	 * **/
	private short prevPC=0;
	
	/** Instruction Register 
	 * Current Instruction that is being executed (debugging only)
	 * **/
	private short IR=0;
	
	/** Second word (IR2) of an instruction split in two words **/
	private short IR2=0;
	/** Register to keep track of WHICH interrupts arrived **/
	//TODO: Check where InterruptRegister is really needed!!!
	private volatile short InterruptRegister = 0;
	
	/** The processor will be set to not able to execute more instructions **/
	public boolean STOP=false;
	
	private AluClass alu=null;
	private RegisterClass rb = null;
	private MemoryClass mem=null;
	private PsrClass psr=null;
	private InterruptInterface iInterface = null;
	
	/**
	 * Constructor of a control unit bound to a Register Bank, Arithmetic Logic Unit and memory.
	 * @param alu: Arithmetic and logic unit
	 * @param rb: Register bank
	 * @param mem: Corresponding memory object
	 * @param psr: Program State Register of the processor
	 */
	public ControlUnitClass(AluClass alu, RegisterClass rb, MemoryClass mem, PsrClass psr )
	{
		this.alu=alu;
		this.rb = rb;
		this.mem = mem;
		this.psr = psr;
	}
	/**
	 * Sets the Interrupt Interface to tell when an interrupt has been processed
	 * @param iObject: The Interrupt Interface
	 */
	public void setInterruptInterface(InterruptInterface iObject)
	{
		iInterface=iObject;
	}
	
	
	/** Gets the instruction pointer by PC, executes and increments the PC
	 * 
	 */
	public void processNextInstruction()
	{	
		//TODO: Check 2-word instruction.
		if(!testToCallInterrupt())
		{
			// The PC is advanced before execution, so jumps overwrite it and calls push the
			// address of the instruction after this one.
			short wordInstruction=mem.getWord(getPC());
			incrementPC();
			InstructionClass i = new InstructionClass(wordInstruction);
			IR=i.getByteCode();
			// Format 4 instructions take two words; the second is read from the already advanced
			// PC, so PC ends up past both words.
			if(i.inst.getFormat()==4)
			{
				wordInstruction=mem.getWord(getPC());
				// This increment leaves prevPC alone, so prevPC keeps the address of the first
				// word.
				incrementPC2();
				i.setByteCode2(wordInstruction);
				IR2=i.getByteCode2();
			}
			processInstruction(i);
		}
	}
	
	/** Same as processNextInstruction() but it prints the instruction in the console
	 * 
	 */
	public void processNextInstructionVerbose()
	{
		if(!testToCallInterrupt())
		{
			System.out.println("**************************");
			System.out.printf("PC: 0x%04X\n",PC);
			short wordInstruction=mem.getWord(getPC());
			incrementPC();
			InstructionClass i = new InstructionClass(wordInstruction);
			IR=i.getByteCode();
			if(i.inst.getFormat()==4)
			{	
					wordInstruction=mem.getWord(getPC());
					incrementPC2();
					i.setByteCode2(wordInstruction);
					IR2=i.getByteCode2();
					System.out.printf("Instruction: 0x%04X 0x%04X (%s)\n",IR,IR2, i.getAssembly());
					System.out.println("**************************");
			}
			else
			{
				// Only the verbose path clears IR2 for one-word instructions; otherwise IR2 keeps
				// the last two-word value.
				IR2=0x00;
				System.out.printf("Instruction: 0x%04X (%s)\n",IR, i.getAssembly());
				System.out.println("**************************");
			}
			processInstruction(i);
		}
	}
	
	
	/**
	 * Sets the Program Counter to a certain value
	 * @param newPC: Value to be set as the new Program Counter
	 */
	public void setPC(short newPC)
	{
		PC=newPC;
	}
	/**
	 * Gets the Program Counter
	 * @return PC: Value of the Program Counter
	 */
	public short getPC()
	{
		return PC;
	}
	
	/**
	 * Increments PC by one and saves the previous value
	 */
	public void incrementPC()
	{
		prevPC=PC;
		// A short PC wraps from 0x7FFF to -32768. Memory masks addresses with 0xFFFF, so this
		// still reaches address 0x8000.
		PC++;
	}
	/**
	 * Increments PC by one
	 */
	public void incrementPC2()
	{
		PC++;
	}
	
	/**
	 * Gets the Previous Program Counter (debugging purposes only)
	 * @return prevPC: Returns the value of the Program Counter before the last increment
	 */
	public short getPrevPC()
	{
		return prevPC;
	}
	
	/** This method takes an instruction object, evaluates it and performs the corresponding operations in the processor
	 * 	It keep fetching operands and moving data with the register bank and the memory
	 * 
	 * @param i: Instruction to be performed
	 */
	private void processInstruction(InstructionClass i)
	{
		switch(i.inst)
		{
			case MOV:
				rb.setRegister(i.r_op1, rb.getRegister(i.r_op2));
				break;
			case MOVI:
				// r_op2 holds the memory address here; with IMOV, r_op1 holds it.
				rb.setRegister(i.r_op1, mem.getWord(rb.getRegister(i.r_op2)));
				break;
			case IMOV:
				mem.setWord(rb.getRegister(i.r_op1),rb.getRegister(i.r_op2));
				break;
			case MOVM:
				// r_op2 is used directly as the address, not as a register number.
				rb.setRegister(i.r_op1, mem.getWord(i.r_op2));
				break;
			case MMOV:
				mem.setWord(i.r_op2,rb.getRegister(i.r_op1));
				break;
			case MVN:
			case ADD:
			case ADC:
			case SUB:
			case SBC:
			case AND:
			case OR:
			case XOR:
			case BIC:
				alu.setOperands(rb.getRegister(i.r_op1), rb.getRegister(i.r_op2));
				alu.setOperation(i.inst.getAluOperation());
				alu.performOperation();
				rb.setRegister(i.r_res, alu.getResult());
				break;
			case LDR:
				// r_op2 is the immediate value itself, not a register number.
				rb.setRegister(i.r_op1, i.r_op2);
				break;
			case SPB:
				// The source is read once before either write, because r_op2 is overwritten below.
				// For example, 0x12AB gives r_op1=0x0012 and r_op2=0x00AB. If both name the same
				// register, only the low byte remains.
				short aux = rb.getRegister(i.r_op2);
				rb.setRegister(i.r_op1, (short)((aux >> 8)&0x00FF));
				rb.setRegister(i.r_op2, (short)((aux)&0x00FF));
				break;	
			case MLB:
				// This keeps the high byte of r_op1 and takes the low byte of r_op2. For example,
				// 0x1234 and 0xABCD give 0x12CD.
				aux = (short)((rb.getRegister(i.r_op1)&0xFF00)|(rb.getRegister(i.r_op2)&0xFF));
				rb.setRegister(i.r_op1, aux);
				break;	
			case MHB:
				// This keeps the low byte of r_op1 and takes the low byte of r_op2 as the high
				// byte. For example, 0x1234 and 0xABCD give 0xCD34.
				aux = (short)((rb.getRegister(i.r_op1)&0xFF)|((rb.getRegister(i.r_op2)&0xFF)<<8));
				rb.setRegister(i.r_op1, aux);
				break;
			case ADDI:
			case ADCI:
			case SUBI:
			case SBCI:
			case ANDI:
			case ORI:
			case XORI:
			case SHL:
			case SHR:
			case BICI:
				alu.setOperands(rb.getRegister(i.r_op1), i.r_op2);
				alu.setOperation(i.inst.getAluOperation());
				alu.performOperation();
				rb.setRegister(i.r_res, alu.getResult());
				break;
			case INC:
			case DEC:
				// INC and DEC always use 1 as the second operand.
				alu.setOperands(rb.getRegister(i.r_op1), (short)1);
				alu.setOperation(i.inst.getAluOperation());
				alu.performOperation();
				rb.setRegister(i.r_res, alu.getResult());
				break;
			case CMP:
				// Compares only update the flags; no register is written.
				alu.setOperands(rb.getRegister(i.r_op1),rb.getRegister(i.r_op2));
				alu.setOperation(i.inst.getAluOperation());
				alu.performOperation();
				break;
			case CMPI:
				alu.setOperands(rb.getRegister(i.r_op1),i.r_op2);
				alu.setOperation(i.inst.getAluOperation());
				alu.performOperation();
				break;
			case J:
				if(conditionEval(i.cond))
					setPC(i.r_op2);
				break;
			case JR:
				if(conditionEval(i.cond))
					setPC(rb.getRegister(i.r_op2));
				break;
			case C:
				if(conditionEval(i.cond))
				{
					// The stack grows downward: a push writes at SP and then decrements it, and a
					// pop increments SP before reading. RET and POP rely on this order.
					mem.setWord(rb.getSP(),getPC());
					rb.decreaseSP();
					setPC(i.r_op2);
				}
				break;
			case CR:
				if(conditionEval(i.cond))
				{
					mem.setWord(rb.getSP(),getPC());
					rb.decreaseSP();
					setPC(rb.getRegister(i.r_op2));
				}
				break;
			case RET:
				rb.increaseSP();
				setPC(mem.getWord(rb.getSP()));
				break;
			case PUSH:
				mem.setWord(rb.getSP(), rb.getRegister(i.r_op1));
				rb.decreaseSP();
				break;
			case POP:
				rb.increaseSP();
				rb.setRegister(i.r_op1,mem.getWord(rb.getSP()));
				break;
			case PUSHSR:
				mem.setWord(rb.getSP(), psr.getFlags());
				rb.decreaseSP();
				break;
			case POPSR:
				rb.increaseSP();
				psr.setFlags(mem.getWord(rb.getSP()));
				break;
			case STOP:
				STOP=true;
				break;
			case EI:
				psr.setEI(1);
				break;
			case DI:
				psr.setEI(0);
				break;
			case MI:
				// Operands other than 1, 2 or 3 change no mask.
				switch(i.r_op1)
				{
					case 1:
						psr.setTIM(1);
						break;
					case 2:
						psr.setHIM(1);
						break;
					case 3:
						psr.setLIM(1);
						break;
				}
				break;
			case UMI:
				switch(i.r_op1)
				{
					case 1:
						psr.setTIM(0);
						break;
					case 2:
						psr.setHIM(0);
						break;
					case 3:
						psr.setLIM(0);	
						break;
				}
				break;
			case IRET:
				// This pops in reverse of callInterrupt, which pushed PC first and then the flags.
				rb.increaseSP();
				psr.setFlags(mem.getWord(rb.getSP()));
				rb.increaseSP();
				setPC(mem.getWord(rb.getSP()));
				break;
			case SWI:
				// SWI is called at once, regardless of EI or the interrupt register.
				callInterrupt(Interrupts.SOFTWARE);
				break;
		}
	}
	
	/** This method gets a condition code and evaluates the last flag operations to test if the condition of the instruction
	 * is met, returning the corresponding boolean value.
	 *
	 * @param c: Condition to be met
	 * @return boolean value of the condition check 
	 */
	private boolean conditionEval(InstructionClass.ConditionalCodes c)
	{
		switch(c)
		{
			case AL:
				return true;
			case EQ:
				if(psr.getZ()==1) return true;
				else return false;
			case NE:
				if(psr.getZ()==0) return true;
				else return false;
			case CS:
				if(psr.getC()==1) return true;
				else return false;
			case CC:
				if(psr.getC()==0) return true;
				else return false;
			case PL:
				if(psr.getN()==0) return true;
				else return false;
			case MI:
				if(psr.getN()==1) return true;
				else return false;
			case HI:
				return (psr.getZ()==0 & psr.getC()==1);
			case LS:
				return (psr.getZ()==1 | psr.getC()==0);
			case GE:
				if(psr.getN()==psr.getV()) return true;
				else return false;
			case GT:
				return(psr.getN()==psr.getV() & psr.getZ()==0);
			case LE:
				return(psr.getN()!=psr.getV() | psr.getZ()==1);
			case LT:
				if(psr.getN()!=psr.getV()) return true;
				else return false;
			// Codes not listed here always evaluate as not taken.
			default:
				return false;
		
		
		}
	}
	
	/** This method checks in the InterruptRegister if any interrupt is active and calls them in order of priority
	 * by calling the callInterrupt method
	 * @return true if an interrupt was called

	 */
	private boolean testToCallInterrupt()
	{
		boolean haveToCall = false;
		
		// While EI is 0, pending bits stay set and are served once EI is back to 1. When an
		// interrupt is taken, no instruction runs in this step.
		if(psr.getEI()==1 && InterruptRegister!=0) //EI = 1 and Interrupt received
		{
			haveToCall = true;
			// The priority order is RESET, TIMER, HIGH, LOW, SOFTWARE. Only the highest pending
			// interrupt is served per call.
			if((InterruptRegister & (1<<Interrupts.RESET.getBit())) != 0)
			{
				callInterrupt(Interrupts.RESET);
			}
			else if((InterruptRegister & (1<<Interrupts.TIMER.getBit())) != 0)
			{
				callInterrupt(Interrupts.TIMER);
			}
			else if((InterruptRegister & (1<<Interrupts.HIGH.getBit())) != 0)
			{
				callInterrupt(Interrupts.HIGH);
			}
			else if ((InterruptRegister & (1<<Interrupts.LOW.getBit())) != 0)
			{
				callInterrupt(Interrupts.LOW);
			}
			else if ((InterruptRegister & (1<<Interrupts.SOFTWARE.getBit())) != 0)
			{
				callInterrupt(Interrupts.SOFTWARE);
			}			
		}
		
		return haveToCall;
	}
	
	/** This enumeration holds all the possible MACspe16 interrupts and their service address in bit block form
	 * mapped to the InterruptRegisterVariable 
	 *
	 */
	protected enum Interrupts
	{
		/**
		 * Service addresses sit two words apart (0, 2, 4, 6, 8). Bits 0 to 4 index
		 * InterruptRegister.
		 */
		RESET((short)0,0),TIMER((short)2,1),HIGH((short)4,2),LOW((short)6,3),SOFTWARE((short)8,4);
		
		private short addr;
		private int bit;
		
		Interrupts(short address, int bit)
		{
			this.addr=address;
			this.bit=bit;
		}
		
		public short getServiceAddress()
		{
			return addr;
		}
		public int getBit()
		{
			return bit;
		}
	};
	
	/**
	 * Performs the routine to call a certain interrupt
	 * 
	 * @param i: Interrupt to be called
	 */
	protected void callInterrupt(Interrupts i)
	{
		Messages.info("CONTROL: Routine to call "+i.name()+" interrupt");
		// PC already points to the next instruction to run, so it is the return address. The flags
		// are pushed after it so that IRET can pop them first.
		mem.setWord(rb.getSP(),getPC());
		rb.decreaseSP();
		mem.setWord(rb.getSP(),psr.getFlags());
		rb.decreaseSP();
		// EI is cleared only after the flags are saved, so the saved copy keeps the EI state from
		// before the interrupt. The handler then runs with interrupts disabled.
		psr.setEI(0);
		setPC(i.getServiceAddress());
		// The bit is cleared before the line is lowered, so the same request is not served twice.
		clearInterruptBit(i.getBit());
		if(iInterface!=null)
			iInterface.lowerInterruptLine(i.getBit());
	}
	
	/** Clears an active interrupt bit 
	 * TODO: Check where is InterruptRegister needed
	 * @param bit: Bit to be cleared
	 */
	protected synchronized void clearInterruptBit(int bit)
	{
		// This method is synchronized with setInterruptBit so that concurrent read-modify-writes
		// on the register do not lose bits.
		InterruptRegister&=~(1<<bit);
	}
	
	/** Sets a certain bit of the Interrupt Register
	 * 
	 * @param bit: Bit of the interrupt register that is signaled
	 */
	protected synchronized void setInterruptBit(int bit)
	{
		InterruptRegister|=(1<<bit);
	}
	
	
	
	
	
}
