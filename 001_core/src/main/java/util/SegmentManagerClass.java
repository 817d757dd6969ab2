package util;

import java.util.LinkedList;

/**
 * Keeps inclusive [a,b] ranges sorted by start. Each add merges overlapping or adjacent ranges, so
 * [1,3] plus [4,6] become [1,6].
 */
public class SegmentManagerClass {
	private LinkedList<SegmentClass> storage=null;
	
	public SegmentManagerClass() {
		storage=new LinkedList<SegmentClass>();
	}
	
	public void clearSegments(){
		storage.clear();
	}
	
	public void addSegment(int a,int b){
		
		boolean found=false;
		int guarda;
		
		// Reversed bounds are ignored; a==b is a one-address segment.
		if(a>b) //si no es un segmento me lo salteo
			return;
		
		// me fijo donde tengo que poner el segmento (comparando por el inicio)
		int i;
		for(i=0;i<storage.size()&&!found;i++){
			
			SegmentClass aux1=storage.get(i);
		    if(aux1.a>=a){
		    	found=true;
		    	storage.add(i, new SegmentClass(a,b));
		    }
		  
		}
		
		// termine la lista y todavia no lo puse
		if(!found){
		    storage.add(i, new SegmentClass(a,b));
			
		}
		// tengo que recorrer para ver si son continuos o se superponen
		guarda=storage.size();
		// The list is never empty here, since a segment was just inserted.
		SegmentClass aux1=storage.get(0);
		
		for(i=1;i<guarda;i++){
			SegmentClass aux2=storage.get(i);
			if(   ((aux1.b<=aux2.b)&&(aux1.b>=(aux2.a-1)))  || ((aux1.a<=aux2.b+1)&&(aux1.a>=aux2.a)) || (aux1.a<=aux2.a&&aux1.b>=aux2.b)){
				// entoncs son superpuestos o continuos
				aux1.a=min(aux1.a,aux2.a);
				aux1.b=max(aux1.b,aux2.b);
				storage.remove(i);
				// Step back so the grown aux1 is compared with the neighbour that shifted into
				// index i.
				i--;
				guarda--;			
			}
			else aux1=aux2;
		}

	}
	
	private int max(int a,int b){
		if(a>b)
			return a;
		return b;
	}	
	
	private int min(int a,int b){
		if(a<b)
			return a;
		return b;
	}
	
	/**
	 * Returns a list index, or -1 if no segment holds d; indexes shift as segments merge.
	 */
	public int isInSegment(int d){
		SegmentClass aux;

		for(int i=0;i<storage.size();i++){
			aux=storage.get(i);
		    if(aux.a<=d && aux.b>=d){
		    	return i;
		    }
		}

		return -1;
	}
	
	public int  isInSegment(short d){
		return isInSegment(0xFFFF&d);
	}
	
    public SegmentClass[] getSegments() {
        return storage.toArray(new SegmentClass[0]);
    }
	
	public void print(){
        System.out.printf("Segments: ");
		for(int i=0;i<storage.size();i++){
			System.out.printf("[0x%04X, 0x%04X]\t",storage.get(i).a,storage.get(i).b);
		}
        System.out.printf("\n");
	}
}
